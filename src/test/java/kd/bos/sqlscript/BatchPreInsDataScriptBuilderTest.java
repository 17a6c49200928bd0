/*
 * Tests BatchPreInsDataScriptBuilder, whose constructor argument is the number of rows per batch.
 * It exports throwaway tables and parses the returned map's sql entry as a JSON array of batches.
 * Each batch carries the table, a comma-separated column list, the primary key's column indexes
 * and a params array of row arrays.
 */
package kd.bos.sqlscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ServiceTestBase;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

public class BatchPreInsDataScriptBuilderTest extends ServiceTestBase {

    @Test
    public void onePlainObjectPerBatchWithMarkedColumns() {
        sql("drop table if exists t_test_preins");
        sql("create table t_test_preins (fid bigint primary key, fname varchar(50), fdate timestamp, famount numeric(10,2))");
        for (int i = 1; i <= 3; i++) {
            sql("insert into t_test_preins values (?, ?, ?, ?)", i, "n" + i, new java.util.Date(), i + 0.5);
        }
        Map<String, Object> script = new BatchPreInsDataScriptBuilder(2)
            .genInsertSQLScript(DBRoute.meta, "t_test_preins", "fid, fname, fdate, famount", "fid > 0", "fid", "");

        JSONArray batches = JSON.parseArray((String) script.get("sql"));
        // Three rows at two per batch give two batches, and the second holds only fid 3.
        assertEquals(2, batches.size());
        JSONObject first = batches.getJSONObject(0);
        assertEquals("t_test_preins", first.getString("table"));
        String[] columns = first.getString("columns").split(",");
        // pk holds indexes into the column list, so columns[pk] names the key column.
        int pk = first.getJSONArray("pk").getIntValue(0);
        assertEquals("fid", columns[pk]);
        // Date and decimal columns are marked in the list with a :date or :decimal suffix.
        assertTrue(first.getString("columns").contains("fdate:date"));
        assertTrue(first.getString("columns").contains("famount:decimal"));
        assertEquals(2, first.getJSONArray("params").size());
        JSONArray lastRow = batches.getJSONObject(1).getJSONArray("params").getJSONArray(0);
        assertEquals(3, lastRow.getIntValue(pk));
        assertEquals(4, lastRow.size());
    }

    @Test
    public void aliasesAndTextValuesExportAsWritten() {
        sql("drop table if exists t_test_preins");
        sql("create table t_test_preins (fid bigint primary key, fname varchar(50), fnote text)");
        // The doubled quote is SQL escaping, so fnote holds O'Brien; the second row's fnote is
        // empty.
        sql("insert into t_test_preins values (1, 'n1', 'O''Brien'), (2, 'n2', '')");
        Map<String, Object> script = new BatchPreInsDataScriptBuilder(10)
            .genInsertSQLScript(DBRoute.meta, "t_test_preins", "fid, fname as title, fnote note", null, "fid", "");

        JSONObject batch = JSON.parseArray((String) script.get("sql")).getJSONObject(0);
        // Both the "as title" form and the bare "note" alias are accepted, and values are found by
        // alias position because the column order is not relied on.
        List<String> columns = Arrays.asList(batch.getString("columns").split(","));
        assertEquals(new HashSet<>(Arrays.asList("fid", "title", "note")), new HashSet<>(columns));
        JSONArray params = batch.getJSONArray("params");
        assertEquals("O'Brien", params.getJSONArray(0).getString(columns.indexOf("note")));
        assertEquals("", params.getJSONArray(1).getString(columns.indexOf("note")));
    }

    @Test(expected = KDException.class)
    public void nullRouteThrows() {
        // A null route must raise KDException.
        new BatchPreInsDataScriptBuilder(2).genInsertSQLScript(null, "t_test_preins", "fid", null, null, null);
    }

    @Test(expected = KDException.class)
    public void tableWithoutPrimaryKeyThrows() {
        sql("drop table if exists t_test_nopk");
        sql("create table t_test_nopk (fid bigint)");
        // A table without a primary key leaves nothing to fill pk, and the builder is expected to
        // throw.
        new BatchPreInsDataScriptBuilder(2).genInsertSQLScript(DBRoute.meta, "t_test_nopk", "fid", null, null, null);
    }
}
