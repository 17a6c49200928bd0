/*
 * Pairs a value with a java.sql.Types code; DB.query binds each parameter by position with
 * setObject(index, value, type), so the name does not affect binding.
 */
package kd.bos.dataentity;

/**
 * SQL 参数：名称、java.sql.Types 类型与值
 */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
