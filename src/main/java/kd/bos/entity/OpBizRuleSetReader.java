/*
 * Resolves which operation rules (services) are enabled for an entity number and operation key by
 * reading bos_opbizruleset records and their entry rows of operation keys. getOpBizRuleSet first
 * reads through the business data cache, then compares that result with the set recorded by the
 * last database read, kept in a distributed cache under a per-account key. On a mismatch it
 * rereads from the database, which also records the new result. If the cached and database reads
 * disagree, OpBizRuleSetWriter.clearCache drops the cached entities of the type.
 * OpBizRuleSetWriter also uses load to fetch the record it edits.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OpBizRuleSetReader {
    private static final Log log = LogFactory.getLog(OpBizRuleSetReader.class);
    /**
     * Distributed cache region that holds the rule names from the last database read for each
     * account, entity and operation; getOpBizRuleSet checks its cache-path result against these.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opBizRuleService", new DistributeCacheHAPolicy(true, false));
    /**
     * Form id and property names of the rule-set record; OpBizRuleSetWriter builds its filters and
     * property lookups from these as well.
     */
    public static final String FORMID_OPBIZRULESET = "bos_opbizruleset";
    public static final String KEY_ENTRYENTITY = "entryentity";
    public static final String KEY_OPBIZRULE = "opbizrule";
    public static final String KEY_OBJECTTYPE = "objecttype";
    public static final String KEY_OBJECTTYPE_ID = "objecttype_id";
    public static final String KEY_OPERATIONKEY = "operationkey";

    public OpBizRuleSetReader() {
    }

    // 先按缓存读取，与分布式缓存中记录的上次结果比较；不一致时直接读库，两次读取结果不同则清除实体缓存
    public static List<String> getOpBizRuleSet(String entityNumber, String opKey) {
        try (EntityTraceSpan entityTrace = EntityTracer.create("OpBizRuler", "getOpBizRuleSet", EntityTraceHint.getHintDisLinkAPM())) {
            entityTrace.addLocaleTag("entityNumber", entityNumber);
            entityTrace.addLocaleTag("opKey", opKey);

            // 取缓存服务
            List<String> cacheOpBizRuleSet = loadOpBizRuleSetByOpKey(entityNumber, opKey, true);
            // A missing or empty recorded set becomes an empty list, so a first call where both
            // the cache read and the record are empty compares [] with [] as equal and never
            // reaches the database.
            String[] lastBizOpServiceArray = cache.getSetValues(buildCacheKey(entityNumber, opKey));
            List<String> lastBizOpBizRules = new ArrayList<>();
            if (null != lastBizOpServiceArray && lastBizOpServiceArray.length > 0){
                lastBizOpBizRules = Arrays.asList(lastBizOpServiceArray);
            }

            // Example: a cache read of [a, b] against a recorded [b] differs in size, so the
            // database is read; a database result of [a, b] matches firstRead and the entity cache
            // is kept, while [b] means the cache was stale and it is cleared.
            boolean isEqual = isEquals(cacheOpBizRuleSet, lastBizOpBizRules);
            entityTrace.addLocaleTag("isEqual", isEqual);
            if (!isEqual) {
                List<String> firstRead = cacheOpBizRuleSet;
                // 缓存的不一致，直接读库并记录结果
                cacheOpBizRuleSet = loadOpBizRuleSetByOpKey(entityNumber, opKey, isEqual);
                {
                    String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s), last:=%s, read1:=%s, read2:=%s",
                            entityNumber, opKey, lastBizOpBizRules, firstRead, cacheOpBizRuleSet);
                    entityTrace.addLocaleTag("OpBizRule.getOpBizRuleSet", msg);
                }

                // 第一次和第二次的数据不一致，缓存过时，清除缓存
                if (!isEquals(firstRead, cacheOpBizRuleSet)) {
                    OpBizRuleSetWriter.clearCache();
                }
            }
            // The return value is only added as a trace tag, and only when info logging is
            // enabled; nothing is written to the log here.
            if (log.isInfoEnabled()) {
                {
                    String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s), return：%s", entityNumber,
                            opKey, cacheOpBizRuleSet);
                    entityTrace.addLocaleTag("OpBizRule.getOpBizRuleSet.return", msg);
                }
            }

            return cacheOpBizRuleSet;
        }
    }

    /**
     * Uses the type parsed from OpBizRuleDataType's embedded JSON instead of EntityMetadataCache,
     * and returns the cached map's values in no defined order.
     */
    public static List<DynamicObject> loadFromCache(QFilter[] qFilters) {
        MainEntityType dt = OpBizRuleDataType.getDataType();
        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(dt, qFilters);
        List<DynamicObject> list = new ArrayList<>(objs.size());
        if (objs != null && !objs.isEmpty()) {
            list.addAll(objs.values());
        }

        return list;
    }

    /**
     * Reads in two steps: it queries only the ids that match the filters, then loads full records
     * by those primary keys; when nothing matches it returns a new empty list without the second
     * load.
     */
    public static List<DynamicObject> load(QFilter[] qFilters) {
        // 先读pk
        List<Object> listIds = new ArrayList<>();
        DataSet ds = ORM.create().queryDataSet("OpBizRuleSetReader.getOpBizRuleSet", "bos_opbizruleset", "id", qFilters);
        // The finally block does what try-with-resources would do: if iteration failed, a close
        // failure is attached as suppressed, so the original error is the one that propagates.
        Throwable primaryError = null;

        try {
            // 收集pk
            ds.forEach((row) -> {
                listIds.add(row.get(0));
            });
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (listIds.isEmpty()) {
            return new ArrayList<>(0);
        } else {
            // 根据pk读数据
            Object[] pks = listIds.toArray(new Object[listIds.size()]);
            // Unlike loadFromCache, this path uses the type registered in EntityMetadataCache.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_opbizruleset");
            DynamicObject[] objs = BusinessDataReader.load(pks, mainType, Boolean.TRUE);
            List<DynamicObject> list = new ArrayList<>(listIds.size());
            if (objs != null && objs.length > 0) {
                list.addAll(Arrays.asList(objs));
            }

            return list;
        }
    }

    /**
     * 返回对某个操作启用的服务名称
     *
     * @param entityNumber 实体
     * @param opKey        操作名
     * @param equals       true-从缓存读取，false-直接读库并记录结果
     * @return 服务名称
     */
    private static List<String> loadOpBizRuleSetByOpKey(String entityNumber, String opKey, boolean equals) {
        try (EntityTraceSpan entityTrace = EntityTracer.create("OpBizRuler", "loadOpBizRuleSetByOpKey", EntityTraceHint.getHintDisLinkAPM())) {
            entityTrace.addLocaleTag("entityNumber", entityNumber);
            entityTrace.addLocaleTag("opKey", opKey);
            entityTrace.addLocaleTag("equals", equals);

            // A blank entity or operation returns an empty list before any cache or database
            // access, so nothing is recorded for that key.
            if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(opKey)) {
                String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s), param is null, return empty", entityNumber, opKey);
                entityTrace.addLocaleTag("OpBizRule.getOpBizRuleSet.param is null", msg);
                return new ArrayList<>(0);
            }

            MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_OPBIZRULESET);

            // Only the entity is filtered in the query; the operation is matched in memory against
            // each record's entry rows.
            QFilter[] objectTypeFilters = {new QFilter(KEY_OBJECTTYPE, "=", entityNumber)};
            List<DynamicObject> objs;
            if (equals){
                objs = loadFromCache(objectTypeFilters);
            } else {
                objs = load(objectTypeFilters);
            }

            Set<String> opBizRuleSet = new HashSet<>(objs.size());
            if (objs.isEmpty()) {
                String msg = String.format("OpBizRule.getOpBizRuleSet(%s, %s, %s), objs is empty", entityNumber, opKey, equals);
                entityTrace.addLocaleTag("OpBizRule.getOpBizRuleSet.obj is empty", msg);
            } else {
                IDataEntityProperty opBizRuleProp = mainType.findProperty(KEY_OPBIZRULE);
                IDataEntityProperty opKeyProp = mainType.findProperty(KEY_OPERATIONKEY);
                EntryProp entryProp = (EntryProp)mainType.findProperty(KEY_ENTRYENTITY);

                // Records with a blank rule are skipped. A record adds its rule once, as soon as
                // any entry row's operation key equals opKey ignoring case: rows [Save, audit]
                // with opKey save add the rule at the first row and stop.
                for (DynamicObject obj : objs) {
                    String opBizRule = (String) opBizRuleProp.getValueFast(obj);
                    if (StringUtils.isBlank(opBizRule)) {
                        continue;
                    }

                    DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValueFast(obj);
                    for (DynamicObject row : rows) {
                        String op = (String) opKeyProp.getValue(row);
                        if (StringUtils.equalsIgnoreCase(op, opKey)) {
                            opBizRuleSet.add(opBizRule);
                            // 找到就退出
                            break;
                        }
                    }
                }
            }

            // The set removes rules repeated across records, so the list has no duplicates but its
            // order is arbitrary; isEquals ignores order.
            List<String> opBizRuleList = new ArrayList<>(opBizRuleSet);

            // 直接读库时，把结果记录到分布式缓存，供下次比较
            if (!equals) {
                // An empty database result removes the recorded key instead of storing an empty
                // set, so a later empty cache read compares equal to the empty record.
                if (opBizRuleList.isEmpty()) {
                    cache.remove(buildCacheKey(entityNumber, opKey));
                } else {
                    cache.addToSet(buildCacheKey(entityNumber, opKey), opBizRuleList.toArray(new String[0]));
                }
            }

            return opBizRuleList;
        }
    }

    /**
     * Compares without regard to order. Both null counts as equal and one null as unequal;
     * otherwise the sizes must match and every element of the first list must appear in the
     * second. For the duplicate-free lists built here, this means the two lists hold the same
     * elements.
     */
    private static boolean isEquals(List<String> cacheOpBizRules, List<String> lastOpBizRules) {
        if (cacheOpBizRules == null && lastOpBizRules == null) {
            return true;
        } else if (cacheOpBizRules != null && lastOpBizRules != null) {
            if (cacheOpBizRules.size() != lastOpBizRules.size()) {
                return false;
            } else {
                for (String opBizRule : cacheOpBizRules) {
                    if (!lastOpBizRules.contains(opBizRule)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }


    /**
     * The key is scoped to the current request's account: account 100, entity sal_order and
     * operation save give 100_opservice_sal_order_save.
     */
    private static String buildCacheKey(String entityName, String opKey) {
        String accountId = RequestContext.get().getAccountId();
        return accountId + "_opservice_" + entityName + "_" + opKey;
    }

    /**
     * Holds a fixed description of the bos_opbizruleset type: objecttype, enabled and opbizrule
     * fields plus an entry of operationkey rows. It is parsed from JSON on the first getDataType
     * call and the same instance is returned afterwards.
     */
    static class OpBizRuleDataType {
        private static final String typeJson = "{\"BizAppNumber\":\"mdl\",\"InheritPath\":\"\",\"ForbidStatus\":\"enabled\",\"DBRouteKey\":\"sys.meta\",\"Properties\":[{\"_Type_\":\"LongProp\"},{\"_Type_\":\"BasedataProp\",\"Alias\":\"fobjecttypeid\",\"LayoutId\":\"\",\"DisplayName\":{\"zh_CN\":\"启用服务的单据\",\"en_US\":\"Enable Service Doc\",\"zh_TW\":\"啟用服務的單據\"},\"Features\":219,\"Name\":\"objecttype\",\"BaseEntityId\":\"bos_entityobject\"},{\"DefValue\":\"1\",\"_Type_\":\"BillStatusProp\",\"Alias\":\"fenabled\",\"DisplayName\":{\"zh_CN\":\"启用状态\",\"en_US\":\"Enabled Status\",\"zh_TW\":\"啟用狀態\"},\"StatusItems\":[{\"StatusKey\":\"0\",\"_Type_\":\"StatusItemPro\",\"OperationDateKey\":{\"action\":\"setnull\"},\"StatusName\":{\"zh_CN\":\"禁用\",\"en_US\":\"Disable\",\"zh_TW\":\"禁用\"},\"OperationerKey\":{\"action\":\"setnull\"}},{\"StatusKey\":\"1\",\"_Type_\":\"StatusItemPro\",\"OperationDateKey\":{\"action\":\"setnull\"},\"StatusName\":{\"zh_CN\":\"启用\",\"en_US\":\"Enable\",\"zh_TW\":\"啟用\"},\"OperationerKey\":{\"action\":\"setnull\"}}],\"Features\":217,\"ComboItems\":[{\"_Type_\":\"ValueMapItem\",\"Value\":\"0\",\"Name\":{\"zh_CN\":\"禁用\",\"en_US\":\"Disable\",\"zh_TW\":\"禁用\"}},{\"_Type_\":\"ValueMapItem\",\"Value\":\"1\",\"Name\":{\"zh_CN\":\"启用\",\"en_US\":\"Enable\",\"zh_TW\":\"啟用\"}}],\"Name\":\"enabled\"},{\"_Type_\":\"ComboProp\",\"Alias\":\"fopbizrule\",\"DisplayName\":{\"zh_CN\":\"服务\",\"en_US\":\"Service\",\"zh_TW\":\"服務\"},\"Features\":219,\"Name\":\"opbizrule\"},{\"_Type_\":\"EntryProp\",\"KeyFieldId\":\"operationkey\",\"ItemType\":{\"_Type_\":\"EntryType\",\"Alias\":\"t_meta_opbizrulesetentry\",\"DBRouteKey\":\"sys.meta\",\"DisplayName\":{\"zh_CN\":\"单据体\",\"en_US\":\"Grid\",\"zh_TW\":\"單據體\"},\"KeyField\":\"operationkey\",\"Properties\":[{\"_Type_\":\"LongProp\",\"Alias\":\"FEntryId\"},{\"_Type_\":\"IntegerProp\",\"Alias\":\"FSeq\",\"DisplayName\":{\"VI\":\"分录行号\",\"en_US\":\"Entry Line Number\",\"ES\":\"分录行号\",\"zh_CN\":\"分录行号\",\"JA\":\"分录行号\",\"zh_TW\":\"分錄行號\"},\"Sys\":true,\"Name\":\"seq\"},{\"_Type_\":\"TextProp\",\"Alias\":\"foperationkey\",\"DisplayName\":{\"zh_CN\":\"操作\",\"en_US\":\"Action\",\"zh_TW\":\"操作\"},\"Features\":219,\"MaxLenth\":30,\"Name\":\"operationkey\"}],\"ExtendName\":\"entryentity\",\"Name\":\"entryentity\"},\"DisplayName\":{\"zh_CN\":\"单据体\",\"en_US\":\"Grid\",\"zh_TW\":\"單據體\"},\"Name\":\"entryentity\"}],\"Name\":\"bos_opbizruleset\",\"_Type_\":\"BasedataEntityType\",\"AppId\":\"bos\",\"Version\":\"1.1.634.1677034325639.2024-01-14 21:27:43:569\",\"Alias\":\"t_meta_opbizruleset\",\"DisplayName\":{\"zh_CN\":\"读取操作服务\"},\"RefPropTypes\":[{\"_Type_\":\"RefPropType\",\"Id\":\"bos_entityobject\"}],\"ExtendName\":\"bos_opbizruleset\",\"BOSVer\":\"1.1.634\"}";
        private static MainEntityType dataType = null;

        private OpBizRuleDataType() {
        }

        public static MainEntityType getDataType() {
            if (dataType == null) {
                dataType = (MainEntityType) EntityItemTypes.fromJsonString(typeJson);
            }
            return dataType;
        }
    }

}
