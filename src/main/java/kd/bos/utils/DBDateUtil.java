/*
 * Reads current_timestamp from the meta database into a java.util.Date, so the time follows the
 * database clock, not the JVM's.
 */
package kd.bos.utils;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBDateUtil {

    private DBDateUtil() {
    }

    /**
     * 数据库的当前时间
     */
    public static Date getDate() {
        return DB.query(DBRoute.meta, "select current_timestamp", rs -> {
            rs.next();
            return new Date(rs.getTimestamp(1).getTime());
        });
    }
}
