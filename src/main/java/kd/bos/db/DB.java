/*
 * Runs JDBC statements through run, which uses the thread's transaction connection from TX when
 * there is one and otherwise opens a new connection per call and closes it afterwards. Every
 * statement is prepared and bound by position. query hands the open ResultSet to a handler, and
 * execute returns the update count. Failures other than KDException are wrapped in KDException
 * with the SQL error code. The route argument does not select a database, since every call uses
 * the one connection configured by system properties.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 数据库访问：值一律作为参数绑定；线程上有事务时在事务连接上执行，失败抛出 KDException
 */
public class DB {

    private DB() {
    }

    /**
     * 按系统属性 db.url、db.user、db.password 打开新连接
     */
    public static Connection openConnection() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", System.getProperty("db.user"));
        props.setProperty("password", System.getProperty("db.password"));
        // 字符串参数由数据库按列类型推断，主键等数值列可用字符串值比较
        props.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(System.getProperty("db.url"), props);
    }

    @FunctionalInterface
    private interface ConnectionCall<T> {
        T call(Connection con) throws Exception;
    }

    private static <T> T run(ConnectionCall<T> call) {
        Connection txCon = TX.currentConnection();
        try {
            // A transaction connection is not closed here; whoever opened the transaction closes
            // it.
            if (txCon != null) {
                return call.call(txCon);
            }
            try (Connection con = openConnection()) {
                return call.call(con);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    // The handler must read everything it needs before returning, because the
                    // ResultSet and the statement close right after.
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    // Binds with the explicit SQL type, so a null value still gets a typed
                    // binding.
                    ps.setObject(i + 1, params[i].getValue(), params[i].getDbType());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            // A plain java.util.Date becomes a Timestamp so the time of day is kept, while
            // java.sql.Date and Timestamp are bound as they are.
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /**
     * 表的主键列，按主键中的顺序
     */
    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return run(con -> {
            List<String> keys = new ArrayList<>();
            // The table name is lowercased before the metadata lookup, so "T_A" is searched as
            // "t_a".
            try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, table.toLowerCase())) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            return keys;
        });
    }

    public static DBType getDBType(DBRoute route) {
        // Always reports PostgreSQL, whatever route is passed.
        return DBType.PostgreSQL;
    }
}
