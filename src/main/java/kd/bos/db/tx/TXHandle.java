/*
 * Owns one transaction connection from TX.requiresNew. commit sets a flag that close checks, and
 * close unregisters from TX, rolls back anything not committed and then closes the connection. Use
 * it in try-with-resources so close always runs.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 事务句柄：commit 提交；markRollback 标记回滚；close 回滚未提交的内容并结束事务
 */
public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private boolean rollback;
    private boolean committed;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    Connection getConnection() {
        return connection;
    }

    public void commit() {
        // After markRollback, commit returns silently, so close rolls the work back.
        if (rollback) {
            return;
        }
        try {
            connection.commit();
            committed = true;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // Unregistered first, so the thread stops routing calls to this connection even if
        // rollback or close throws.
        TX.end(this);
        try {
            if (!committed) {
                connection.rollback();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
