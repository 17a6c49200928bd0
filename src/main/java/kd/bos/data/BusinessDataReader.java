/*
 * Loads entities and their entry rows straight from their tables by primary key, building
 * DynamicObject graphs from entity metadata. load runs one query for the heads and one per entry
 * property, attaches entry rows to their head by the parent column, and returns heads in the order
 * of the keys asked for. Each loaded object gets its id as primary-key snapshot, which
 * BusinessDataWriter reads as "already stored". queryIds adds lookup by filter, and loadFromCache
 * memoizes filtered loads in the entity cache.
 */
package kd.bos.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/**
 * 读取实体数据，含分录行（按 seq 排序）
 */
public class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadRef) {
        // No keys means no query, since an empty in list is not valid SQL.
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        EntityType entityType = (EntityType) type;
        // The same clause, with one ? per key, serves the head query and every entry query, each
        // bound with pks.
        String in = " in (" + String.join(", ", Collections.nCopies(pks.length, "?")) + ")";
        // Keyed by String.valueOf(id) so that a key passed as a String matches a numeric id read
        // back; "42" and 42L both give "42".
        Map<String, DynamicObject> objs = new LinkedHashMap<>();
        List<FieldProp> fields = entityType.getFieldProperties();
        DB.query(entityType.getDBRoute(), select(entityType, fields, null) + " where " + entityType.getPrimaryKey().getAlias() + in, pks, rs -> {
            while (rs.next()) {
                DynamicObject obj = read(entityType, fields, rs, 1);
                // The snapshot marks the object as stored, so a later save updates it instead of
                // inserting it.
                obj.getDataEntityState().setPkSnapshotSet(obj.get("id"));
                objs.put(String.valueOf(obj.get("id")), obj);
            }
            return null;
        });
        for (EntryProp entry : entityType.getEntryProperties()) {
            EntityType itemType = (EntityType) entry.getDynamicCollectionItemPropertyType();
            List<FieldProp> itemFields = itemType.getFieldProperties();
            // Entry rows come back ordered by seq when the item type has it, and otherwise by
            // their own primary key.
            DynamicProperty seq = itemType.getProperty("seq") != null ? itemType.getProperty("seq") : itemType.getPrimaryKey();
            // The parent column is selected first, so column 1 names the head and the fields start
            // at column 2.
            String sql = select(itemType, itemFields, EntryType.PARENT_COLUMN) + " where " + EntryType.PARENT_COLUMN + in + " order by " + seq.getAlias();
            DB.query(itemType.getDBRoute(), sql, pks, rs -> {
                while (rs.next()) {
                    DynamicObject row = read(itemType, itemFields, rs, 2);
                    row.getDataEntityState().setPkSnapshotSet(row.get("id"));
                    objs.get(String.valueOf(rs.getObject(1))).getDynamicObjectCollection(entry.getName()).add(row);
                }
                return null;
            });
        }
        List<DynamicObject> result = new ArrayList<>(objs.size());
        // Walks pks rather than objs to keep the caller's order; keys with no row are skipped, and
        // a repeated key yields the same object twice.
        for (Object pk : pks) {
            DynamicObject obj = objs.get(String.valueOf(pk));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject read(Object pk, IDataEntityType type, Boolean loadRef) {
        // Returns null when no row has that key.
        DynamicObject[] objs = load(new Object[] {pk}, (DynamicObjectType) type, loadRef);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * 经实体缓存读取符合条件的数据：主键 -&gt; 对象
     */
    public static Map<Object, DynamicObject> loadFromCache(MainEntityType type, QFilter[] filters) {
        DataEntityCacheManager cache = new DataEntityCacheManager(type);
        // The cache key is the printed filter array, so filters that print alike share one entry.
        String key = Arrays.toString(filters);
        Map<Object, DynamicObject> objs = cache.get(key);
        if (objs == null) {
            objs = new LinkedHashMap<>();
            for (DynamicObject obj : load(queryIds(type, filters).toArray(), type, true)) {
                objs.put(obj.get("id"), obj);
            }
            cache.put(key, objs);
        }
        // Each call returns a new map holding the same entries.
        return new LinkedHashMap<>(objs);
    }

    /**
     * Selects only the id field through ORM for the filters and closes the data set when done;
     * BusinessDataWriter.delete reuses it.
     */
    static List<Object> queryIds(MainEntityType type, QFilter[] filters) {
        ORM orm = ORM.create();
        orm.setDataEntityType(type.getName(), type);
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = orm.queryDataSet(BusinessDataReader.class.getName(), type.getName(), "id", filters)) {
            ds.forEach(row -> ids.add(row.get(0)));
        }
        return ids;
    }

    /**
     * Column order here must match read: the optional parent column first, then the fields in list
     * order.
     */
    private static String select(EntityType type, List<FieldProp> fields, String parentColumn) {
        List<String> columns = new ArrayList<>();
        if (parentColumn != null) {
            columns.add(parentColumn);
        }
        for (FieldProp field : fields) {
            columns.add(field.getAlias());
        }
        return "select " + String.join(", ", columns) + " from " + type.getAlias();
    }

    /**
     * Reads the fields in list order from firstIndex on, so it must get the same field list that
     * select used.
     */
    private static DynamicObject read(EntityType type, List<FieldProp> fields, ResultSet rs, int firstIndex) throws SQLException {
        DynamicObject obj = new DynamicObject(type);
        int i = firstIndex;
        for (FieldProp field : fields) {
            obj.set(field.getName(), rs.getObject(i++));
        }
        return obj;
    }
}
