/*
 * Loads the public parameters by querying the whole table on the meta route. Each row's first
 * column becomes a key and its second a value in a fresh HashMap built on every call.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 公共（系统级）参数，存于元数据库的键值表 t_bas_publicparameter
 */
public class ParameterReader {

    private ParameterReader() {
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        return DB.query(DBRoute.meta, "select fkey, fvalue from t_bas_publicparameter", rs -> {
            Map<String, Object> params = new HashMap<>(16);
            while (rs.next()) {
                params.put(rs.getString(1), rs.getString(2));
            }
            return params;
        });
    }
}
