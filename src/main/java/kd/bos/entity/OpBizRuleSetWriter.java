/*
 * Maintains bos_opbizruleset records, where a record for an entity and rule lists in its entry
 * rows the operation keys that the rule is enabled for. saveOpBizRuleSet loads the record through
 * OpBizRuleSetReader.load, makes its rows match the requested keys and saves it.
 * deleteOpBizRuleSet removes the records that match both entity and rule. clearCache drops the
 * cached entities of the whole type; OpBizRuleSetReader.getOpBizRuleSet calls it when its cached
 * and database reads disagree.
 */
package kd.bos.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

public class OpBizRuleSetWriter {
    private static final Log log = LogFactory.getLog(OpBizRuleSetWriter.class);

    public static void saveOpBizRuleSet(String entityNumber, String opBizRuleId, List<String> opKeys) {

        QFilter[] qFilters = {new QFilter(OpBizRuleSetReader.KEY_OBJECTTYPE, "=", entityNumber),
                new QFilter(OpBizRuleSetReader.KEY_OPBIZRULE, "=", opBizRuleId)};
        // Only the first matching record is edited. When none exists, a new one is created with
        // objecttype_id set to the entity number and opbizrule set to the rule id.
        List<DynamicObject> objs = OpBizRuleSetReader.load(qFilters);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(OpBizRuleSetReader.FORMID_OPBIZRULESET);
        IDataEntityProperty objectTypeIdProp = mainType.findProperty(OpBizRuleSetReader.KEY_OBJECTTYPE_ID);
        IDataEntityProperty opBizRuleProp = mainType.findProperty(OpBizRuleSetReader.KEY_OPBIZRULE);
        IDataEntityProperty opKeyProp = mainType.findProperty(OpBizRuleSetReader.KEY_OPERATIONKEY);

        EntryProp entryProp = (EntryProp)mainType.findProperty(OpBizRuleSetReader.KEY_ENTRYENTITY);
        EntryType entryType = (EntryType)entryProp.getDynamicCollectionItemPropertyType();
        IDataEntityProperty seqProp = entryType.getProperty("seq");

        DynamicObject obj =null;
        if (objs.isEmpty()) {
            obj = new DynamicObject(mainType);
            objectTypeIdProp.setValueFast(obj, entityNumber);
            opBizRuleProp.setValueFast(obj, opBizRuleId);
        } else {
            obj = objs.get(0);
        }

        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValueFast(obj);

        Set<String> addSet = new HashSet<>();
        // opKeys must not be null; any duplicate keys in it collapse into one.
        addSet.addAll(opKeys);

        // Walks backwards so that removing row i never shifts rows still to be visited. A row
        // whose key is in opKeys is kept and its key is struck from addSet, so a repeated key
        // keeps only its last row; blank or unlisted keys are removed. Matching is case-sensitive,
        // unlike the reader. Example: rows [save, audit, submit] with opKeys [save, delete] keep
        // save, drop audit and submit, and leave delete to insert.
        for (int i = rows.size() -1;  i >=0;  i--) {
            DynamicObject row = rows.get(i);
            String op = (String)opKeyProp.getValueFast(row);
            if (!StringUtils.isBlank(op) && addSet.contains(op)) {
                // 已存在，无需再insert
                addSet.remove(op);
            } else {
                // 删
                rows.remove(i);
            }
        }

        // insert
        for (String op : addSet) {
            DynamicObject row = new DynamicObject(entryType);
            opKeyProp.setValueFast(row, op);
            rows.add(row);
        }

        // 后处理行号
        for (int seq = 1; seq <= rows.size(); seq++) {
            DynamicObject row = rows.get(seq-1);
            if (seq != (Integer)seqProp.getValueFast(row)) {
                seqProp.setValueFast(row, seq);
            }
        }

        BusinessDataWriter.save(mainType, new DynamicObject[] { obj } );

        if (log.isInfoEnabled()) {
            log.info(String.format("OpBizRule.save(%s, %s, %s)", entityNumber, opBizRuleId, opKeys));
        }
    }

    public static void deleteOpBizRuleSet(String entityNumber, String opBizRuleId) {

        QFilter[] qFilters = {new QFilter(OpBizRuleSetReader.KEY_OBJECTTYPE, "=", entityNumber),
                new QFilter(OpBizRuleSetReader.KEY_OPBIZRULE, "=", opBizRuleId)};

        // Deletes every record for this entity and rule, whatever operations its rows hold.
        BusinessDataWriter.delete(OpBizRuleSetReader.FORMID_OPBIZRULESET, qFilters);
        if (log.isInfoEnabled()) {
            log.info(String.format("OpBizRule.delete(%s, %s)", entityNumber, opBizRuleId));
        }
    }

    /**
     * Removes cached entities for the whole rule-set type, not only those of one entity.
     */
    public static void clearCache() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(OpBizRuleSetReader.FORMID_OPBIZRULESET);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(mainType);
        cacheManager.removeByDt();
        if (log.isInfoEnabled()) {
            log.info("OpBizRule.clearCache()");
        }
    }


}
