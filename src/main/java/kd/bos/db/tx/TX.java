/*
 * Keeps a per-thread stack of open transactions. requiresNew opens a connection with auto-commit
 * off and pushes its handle, currentConnection gives the innermost one to callers, and
 * TXHandle.close calls end to drop it. Each nested transaction has its own connection, so an inner
 * one commits or rolls back apart from the outer one.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 事务：requiresNew 在当前线程上开启新事务，之后的 DB 调用都在该事务的连接上执行
 */
public class TX {
    /**
     * Stack per thread; peek returns the newest handle, so the innermost transaction wins.
     */
    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle requiresNew() {
        try {
            Connection con = DB.openConnection();
            con.setAutoCommit(false);
            TXHandle handle = new TXHandle(con);
            HANDLES.get().push(handle);
            return handle;
        } catch (Exception e) {
            // Any failure while opening or configuring the connection is wrapped as an SQL-coded
            // KDException.
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /**
     * 当前线程最内层事务的连接，无事务时为 null
     */
    public static Connection currentConnection() {
        TXHandle handle = HANDLES.get().peek();
        return handle == null ? null : handle.getConnection();
    }

    static void end(TXHandle handle) {
        // Uses remove rather than pop, so closing handles out of order still drops the right
        // entry.
        HANDLES.get().remove(handle);
    }
}
