/*
 * Allocates primary keys in bulk from a database sequence on the meta route, one sequence value
 * per generated row.
 */
package kd.bos.id;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 主键生成：取自元数据库的序列 t_bos_id_seq，跨进程唯一
 */
public class ID {

    private ID() {
    }

    public static long[] genLongIds(int count) {
        return DB.query(DBRoute.meta, "select nextval('t_bos_id_seq') from generate_series(1, ?)",
            new Object[] {count}, rs -> {
                // The array has count slots; a count of 0 gives an empty array, and slots without
                // a returned row stay 0.
                long[] ids = new long[count];
                for (int i = 0; rs.next(); i++) {
                    ids[i] = rs.getLong(1);
                }
                return ids;
            });
    }
}
