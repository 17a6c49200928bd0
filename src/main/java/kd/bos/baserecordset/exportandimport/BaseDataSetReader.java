/*
 * Reads all rows of a table, or only the rows whose key is in a list of ids, through DB. Each row
 * becomes an insertion-ordered map from field name to column value. It also looks up the
 * application id of a form in the metadata route.
 */
package kd.bos.baserecordset.exportandimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * 读取基础资料表的行，每行为按字段顺序的 Map
 */
public class BaseDataSetReader {

    public List<Object> getAllItems(String table, List<String> fields, DBRoute route) {
        String sql = "select " + String.join(", ", fields) + " from " + table;
        return DB.query(route, sql, rowsHandler(fields));
    }

    public List<Object> getItemsByIds(String table, List<String> fields, DBRoute route, List<String> ids, String primaryKey) {
        // A null or empty id list returns a new empty list without a query, since "in ()" would
        // not be valid SQL.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        // One ? per id, so three ids give "in (?, ?, ?)", and the ids are bound as parameters.
        String sql = "select " + String.join(", ", fields) + " from " + table + " where " + primaryKey
            + " in (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
        return DB.query(route, sql, ids.toArray(), rowsHandler(fields));
    }

    /**
     * 表单所属的应用 id
     */
    public String getBizAppId(String formNumber) {
        // Reads only the first matching row; returns null when no form has that number.
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_formdesign where fnumber = ?",
            new Object[] {formNumber}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static ResultSetHandler<List<Object>> rowsHandler(List<String> fields) {
        return rs -> {
            List<Object> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.size(); i++) {
                    // JDBC columns are 1-based, so fields.get(i) takes column i + 1, and the map
                    // keeps the select order.
                    row.put(fields.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        };
    }
}
