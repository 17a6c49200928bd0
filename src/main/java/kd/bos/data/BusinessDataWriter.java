/*
 * Writes entities and their entry rows with plain insert, update and delete SQL in one
 * transaction, joining the thread's transaction when one exists. The primary-key snapshot decides
 * between insert and update; BusinessDataReader sets it on load, and save sets it after writing.
 * Entry rows are never updated in place: an existing head has all its rows deleted and the current
 * collection inserted again. Both save and delete then clear the entity's cache.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/**
 * 保存与删除实体数据，含分录行；完成后清除该实体的缓存
 */
public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /**
     * 未入库的对象新增（无 id 时取新 id），已读取的对象更新；分录行按当前集合重写
     */
    public static void save(DynamicObjectType type, DynamicObject[] objs) {
        EntityType entityType = (EntityType) type;
        inTransaction(() -> {
            for (DynamicObject obj : objs) {
                save(entityType, obj);
            }
        });
        // Runs after the writes; inside an outer transaction this happens before that transaction
        // commits.
        new DataEntityCacheManager(type).removeByDt();
    }

    public static void delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // Ids are resolved from the filters first so that rows are deleted by key; no match skips
        // the SQL but still clears the cache.
        List<Object> ids = BusinessDataReader.queryIds(type, filters);
        if (!ids.isEmpty()) {
            String in = " in (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
            inTransaction(() -> {
                // Entry rows are deleted by parent column first, then the heads themselves.
                for (EntryProp entry : type.getEntryProperties()) {
                    EntityType itemType = (EntityType) entry.getDynamicCollectionItemPropertyType();
                    DB.execute(itemType.getDBRoute(), "delete from " + itemType.getAlias() + " where " + EntryType.PARENT_COLUMN + in, ids.toArray());
                }
                DB.execute(type.getDBRoute(), "delete from " + type.getAlias() + " where " + type.getPrimaryKey().getAlias() + in, ids.toArray());
            });
        }
        new DataEntityCacheManager(type).removeByDt();
    }

    private static void save(EntityType type, DynamicObject obj) {
        // Decided before assignId, since a new object may already carry an id.
        boolean isNew = obj.getDataEntityState().getPkSnapshotSet() == null;
        // A missing or zero id is filled here, so the head has its key before the insert and its
        // entry rows can point at it.
        Object pk = assignId(obj);
        if (isNew) {
            insert(type, obj, null, null);
        } else {
            List<Object> values = new ArrayList<>();
            List<String> sets = new ArrayList<>();
            for (FieldProp field : type.getFieldProperties()) {
                // The key is left out of the set list and bound last for the where clause; fields
                // id, a, b give "set a = ?, b = ?" with values a, b, id.
                if (field != type.getPrimaryKey()) {
                    sets.add(field.getAlias() + " = ?");
                    values.add(field.toDbValue(obj.get(field.getName())));
                }
            }
            values.add(pk);
            DB.execute(type.getDBRoute(), "update " + type.getAlias() + " set " + String.join(", ", sets)
                + " where " + type.getPrimaryKey().getAlias() + " = ?", values.toArray());
        }
        for (EntryProp entry : type.getEntryProperties()) {
            EntityType itemType = (EntityType) entry.getDynamicCollectionItemPropertyType();
            // A new head has no stored rows, so only an existing head has its rows deleted before
            // they are inserted again.
            if (!isNew) {
                DB.execute(itemType.getDBRoute(), "delete from " + itemType.getAlias() + " where " + EntryType.PARENT_COLUMN + " = ?", new Object[] {pk});
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                // Each row is marked stored with its own id as it is inserted.
                row.getDataEntityState().setPkSnapshotSet(assignId(row));
                insert(itemType, row, EntryType.PARENT_COLUMN, pk);
            }
        }
        // Set only after every write, so an exception before this point leaves the head's snapshot
        // unchanged.
        obj.getDataEntityState().setPkSnapshotSet(pk);
    }

    private static Object assignId(DynamicObject obj) {
        Object id = obj.get("id");
        // A null or zero id gets a fresh one from ID.genLongIds; any other id must be a Number for
        // the check to run.
        if (id == null || ((Number) id).longValue() == 0) {
            id = ID.genLongIds(1)[0];
            obj.set("id", id);
        }
        return id;
    }

    /**
     * The parent column, when given, goes first, then every field including the key, with one ?
     * per column.
     */
    private static void insert(EntityType type, DynamicObject obj, String parentColumn, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentId);
        }
        for (FieldProp field : type.getFieldProperties()) {
            columns.add(field.getAlias());
            values.add(field.toDbValue(obj.get(field.getName())));
        }
        DB.execute(type.getDBRoute(), "insert into " + type.getAlias() + " (" + String.join(", ", columns) + ") values ("
            + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }

    /**
     * 线程上已有事务时在其中执行，否则开启新事务
     */
    private static void inTransaction(Runnable work) {
        // Joins the thread's transaction without committing and leaves the commit to whoever
        // opened it.
        if (TX.currentConnection() != null) {
            work.run();
            return;
        }
        // The new transaction commits only if work finishes; an exception skips commit, and the
        // handle is still closed.
        try (TXHandle tx = TX.requiresNew()) {
            work.run();
            tx.commit();
        }
    }
}
