/*
 * Tests OpBizRuleSetReader and OpBizRuleSetWriter on sal_order; before each test, svcA is bound to
 * save and submit and svcB to Save. Reads use two caches: records loaded by filter, and a
 * per-account distributed set of services per object and operation key. The tests check
 * case-insensitive matching, entry numbering on save and deletion. They also check when a cached
 * value is dropped and the database is reread.
 */
package kd.bos.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ServiceTestBase;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class OpBizRuleSetTest extends ServiceTestBase {

    @Before
    public void twoServices() {
        sql("delete from t_meta_opbizrulesetentry");
        sql("delete from t_meta_opbizruleset");
        OpBizRuleSetWriter.saveOpBizRuleSet("sal_order", "svcA", Arrays.asList("save", "submit"));
        // The capital S in Save is what the case-insensitive lookup tests rely on.
        OpBizRuleSetWriter.saveOpBizRuleSet("sal_order", "svcB", Arrays.asList("Save"));
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    /** Operation rows of a service's record, as "entryid:seq:key", in seq order. */
    private static List<String> rows(String service) {
        return DB.query(DBRoute.meta, "select e.fentryid, e.fseq, e.foperationkey from t_meta_opbizrulesetentry e"
            + " join t_meta_opbizruleset h on h.fid = e.fid where h.fopbizrule = ? order by e.fseq", new Object[] {service}, rs -> {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getLong(1) + ":" + rs.getInt(2) + ":" + rs.getString(3));
                }
                return list;
            });
    }

    private static int cachedRecords() {
        // Counts the sal_order records as served by loadFromCache, which stays stale until that
        // cache is dropped.
        return OpBizRuleSetReader.loadFromCache(new QFilter[] {new QFilter("objecttype", "=", "sal_order")}).size();
    }

    @Test
    public void servicesOfAnOperationMatchItsKeyIgnoringCase() {
        assertEquals("[svcA, svcB]", sorted(OpBizRuleSetReader.getOpBizRuleSet("sal_order", "save")).toString());
        assertEquals("[svcA]", OpBizRuleSetReader.getOpBizRuleSet("sal_order", "SUBMIT").toString());
        assertEquals("[]", OpBizRuleSetReader.getOpBizRuleSet("sal_order", "audit").toString());
        // An empty object type or a blank operation key gives an empty list rather than an error.
        assertEquals("[]", OpBizRuleSetReader.getOpBizRuleSet("", "save").toString());
        assertEquals("[]", OpBizRuleSetReader.getOpBizRuleSet("sal_order", " ").toString());
    }

    @Test
    public void aRecordedSetThatDiffersMakesItReadTheDatabaseAndDropTheCache() {
        assertEquals("[svcA, svcB]", sorted(OpBizRuleSetReader.getOpBizRuleSet("sal_order", "save")).toString());
        // another server reads the changed database and records what it read
        sql("delete from t_meta_opbizrulesetentry where foperationkey = 'Save'");
        DistributeSessionlessCache recorded = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("opBizRuleService", new DistributeCacheHAPolicy(true, false));
        // The set is keyed by account id, object type and operation key; the fresh account per
        // test keeps it private to this test.
        String key = RequestContext.get().getAccountId() + "_opservice_sal_order_save";
        recorded.remove(key);
        // Recording only svcA makes the stored set differ from the two services the reader
        // returned above.
        recorded.addToSet(key, new String[] {"svcA"});
        sql("delete from t_meta_opbizruleset where fopbizrule = 'svcB'");
        // The record cache still holds both records even though svcB's row is gone.
        assertEquals(2, cachedRecords());

        // On seeing the recorded set differ, the reader is expected to return the database result
        // and drop the record cache, so the next load finds one record.
        assertEquals("[svcA]", OpBizRuleSetReader.getOpBizRuleSet("sal_order", "save").toString());
        assertEquals(1, cachedRecords());
    }

    @Test
    public void savingKeepsRemovesAndAddsRowsNumberedFromOne() {
        List<String> before = rows("svcA");
        assertEquals(2, before.size());
        // Rows come in seq order, so submit is found at whichever index it holds; its entry id
        // must survive the next save.
        String submit = before.get(0).endsWith(":submit") ? before.get(0) : before.get(1);
        String submitId = submit.split(":")[0];
        assertTrue(before.get(0).contains(":1:") && before.get(1).contains(":2:"));

        OpBizRuleSetWriter.saveOpBizRuleSet("sal_order", "svcA", Arrays.asList("submit", "audit"));
        List<String> after = rows("svcA");
        assertEquals(2, after.size());
        // Saving submit and audit is expected to keep submit's row and id but renumber it 1,
        // delete save, and add audit as 2.
        assertEquals(submitId + ":1:submit", after.get(0));
        assertTrue(after.get(1).endsWith(":2:audit"));
        assertEquals("[svcA]", OpBizRuleSetReader.getOpBizRuleSet("sal_order", "audit").toString());
        assertEquals("[svcB]", OpBizRuleSetReader.getOpBizRuleSet("sal_order", "save").toString());
    }

    @Test
    public void deletingRemovesTheRecordAndItsRows() {
        OpBizRuleSetWriter.deleteOpBizRuleSet("sal_order", "svcB");
        assertEquals(0, rows("svcB").size());
        assertEquals(2, rows("svcA").size());
        assertEquals("[svcA]", OpBizRuleSetReader.getOpBizRuleSet("sal_order", "save").toString());
    }

    @Test
    public void clearingTheCacheMakesTheNextReadComeFromTheDatabase() {
        assertEquals(2, cachedRecords());
        // Deleting behind the cache leaves the count at 2 until clearCache is called.
        sql("delete from t_meta_opbizruleset where fopbizrule = 'svcB'");
        assertEquals(2, cachedRecords());
        OpBizRuleSetWriter.clearCache();
        assertEquals(1, cachedRecords());
    }
}
