/*
 * Tests BaseDataSetDao reads on a throwaway three-row table: fetching all rows, and fetching only
 * the rows whose fid is in a list of id strings. It also tests looking up a form's app id in
 * t_meta_formdesign.
 */
package kd.bos.baserecordset.exportandimport;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.ServiceTestBase;
import kd.bos.db.DBRoute;

public class BaseDataSetDaoTest extends ServiceTestBase {

    @Test
    public void readsAllRowsOrThoseWithTheGivenIds() {
        sql("drop table if exists t_test_basedata");
        sql("create table t_test_basedata (fid bigint primary key, fnumber varchar(50), fname varchar(50))");
        sql("insert into t_test_basedata values (1, 'A1', 'first'), (2, 'A2', 'second'), (3, 'A3', 'third')");
        List<String> fields = Arrays.asList("fnumber", "fid");

        List<Object> all = BaseDataSetDao.getAllItems(DBRoute.meta, "t_test_basedata", fields);
        assertEquals(3, all.size());
        Map<?, ?> row = (Map<?, ?>) all.get(0);
        // Each row comes back as a map whose key order matches the requested field list, here
        // fnumber then fid.
        assertEquals(fields, Arrays.asList(row.keySet().toArray()));

        // Ids are passed as strings and matched against the fid column named in the last argument,
        // so ids 1 and 3 should yield A1 and A3.
        List<Object> some = BaseDataSetDao.getItemsByIds(DBRoute.meta, "t_test_basedata", fields, Arrays.asList("1", "3"), "fid");
        assertEquals(2, some.size());
        for (Object item : some) {
            String number = (String) ((Map<?, ?>) item).get("fnumber");
            assertEquals(true, number.equals("A1") || number.equals("A3"));
        }
    }

    @Test
    public void givesTheAppOfAForm() {
        sql("delete from t_meta_formdesign where fnumber = ?", "test_form");
        sql("insert into t_meta_formdesign values (?, ?)", "test_form", "app42");
        assertEquals("app42", BaseDataSetDao.getBizAppIdByFormId("test_form"));
    }
}
