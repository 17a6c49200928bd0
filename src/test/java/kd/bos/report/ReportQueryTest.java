/*
 * Tests ReportQuery.queryData with a builder over a query entity defined in JSON, whose own filter
 * keeps only enabled rule sets. Setup saves three sal_order services with save and submit,
 * disables svcC, and adds svcD on pur_order. The entity filter and the builder's filters must then
 * both apply.
 */
package kd.bos.report;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ServiceTestBase;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.ReportQueryBuilder;
import kd.bos.orm.query.QFilter;

public class ReportQueryTest extends ServiceTestBase {
    private static final String ENABLED_RULES = "{\"_Type_\":\"QueryEntityType\",\"Name\":\"q_enabled_rules\","
        + "\"MainEntity\":\"bos_opbizruleset\",\"Filters\":[{\"Property\":\"enabled\",\"Compare\":\"=\",\"Value\":\"1\"}]}";

    private ReportQueryBuilder builder;

    @Before
    public void rulesAndBuilder() {
        sql("delete from t_meta_opbizrulesetentry");
        sql("delete from t_meta_opbizruleset");
        for (String service : new String[] {"svcA", "svcB", "svcC"}) {
            OpBizRuleSetWriter.saveOpBizRuleSet("sal_order", service, Arrays.asList("save", "submit"));
        }
        OpBizRuleSetWriter.saveOpBizRuleSet("pur_order", "svcD", Arrays.asList("save"));
        // Disabling svcC leaves svcA and svcB with two operations each, which gives the four rows
        // expected.
        sql("update t_meta_opbizruleset set fenabled = '0' where fopbizrule = 'svcC'");

        builder = new ReportQueryBuilder();
        builder.setEntityType((QueryEntityType) EntityItemTypes.fromJsonString(ENABLED_RULES));
        builder.setSelectFields("opbizrule, entryentity.operationkey");
        builder.setFilters(new QFilter[] {new QFilter("objecttype", "=", "sal_order")});
        // Sorting by service descending and then by entry seq puts svcB's two rows first, then
        // svcA's.
        builder.setOrderBys("opbizrule desc, entryentity.seq");
    }

    private List<String> query() {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = new ReportQuery().queryData(builder)) {
            for (Row row : ds) {
                rows.add(row.get(0) + " " + row.get(1));
            }
        }
        return rows;
    }

    @Test
    public void rowsMatchBothFiltersInOrderCutAtTheLimit() {
        assertEquals(4, query().size());
        builder.setLimit(3);
        List<String> rows = query();
        assertEquals(3, rows.size());
        assertEquals("svcB", rows.get(0).split(" ")[0]);
        assertEquals("svcB", rows.get(1).split(" ")[0]);
        assertEquals("svcA", rows.get(2).split(" ")[0]);
        // Repeating the query must give the same rows, so running it does not change the builder.
        assertEquals(rows, query());
        // a call leaves the query entity's own filters as they were
        builder.setFilters(new QFilter[] {new QFilter("objecttype", "=", "pur_order")});
        // Only svcD's single save row is expected, because the new object filter replaced
        // sal_order and the enabled filter still applies.
        assertEquals("[svcD save]", query().toString());
    }
}
