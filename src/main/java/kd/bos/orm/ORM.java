/*
 * Translates entity-level queries into one SQL select. Every queryDataSet overload funnels into
 * query, which takes the entity type from this instance's overrides or from the metadata cache and
 * hands it to a new SqlQuery. SqlQuery maps each property name to a column, collects bound
 * parameters in placeholder order and records a left join for each entry table it touches. It then
 * runs the SQL on the entity's route and wraps the rows in a DataSet. Overrides last as long as
 * the ORM instance, while SqlQuery state lasts for one query only.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/**
 * 按实体查询：字段、条件与排序用属性名（分录属性可写作 分录名.属性名），转为表的列；
 * 用到分录属性时关联分录表
 */
public class ORM {
    /**
     * Lower-case compare operators a filter may use; any other operator is rejected before SQL is
     * built, because the operator text goes straight into the SQL.
     */
    private static final List<String> COMPARES = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like");

    /**
     * Overrides set by setDataEntityType, consulted before EntityMetadataCache.
     */
    private final Map<String, EntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /**
     * 本次查询使用给定的实体类型，而不是元数据缓存中的
     */
    public void setDataEntityType(String name, EntityType type) {
        types.put(name, type);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // No order, no offset, no limit and no distinct.
        return query(entityName, selectFields, filters, null, 0, -1, false);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        // Any non-null distinctable turns on select distinct; its contents are not read.
        return query(entityName, selectFields, filters, orderBys, 0, top, distinctable != null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, 0, top, false);
    }

    /**
     * 从第 start 行起，最多 top 行（小于 0 为全部）
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int start, int top) {
        return query(entityName, selectFields, filters, orderBys, start, top, false);
    }

    private DataSet query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                          int start, int top, boolean distinct) {
        EntityType type = types.get(entityName);
        // An override must be a main entity type, or the cast fails.
        MainEntityType mainType = type != null ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(entityName);
        return new SqlQuery(mainType).run(selectFields, filters, orderBys, start, top, distinct);
    }

    private static final class SqlQuery {
        private final MainEntityType type;
        /**
         * Maps each entry property to its table alias in first-use order, so e0, e1 and so on
         * appear in the SQL in that order.
         */
        private final Map<EntryProp, String> joins = new LinkedHashMap<>();
        /**
         * Bound values, added as conditions are built, so their order matches the ? placeholders.
         */
        private final List<Object> params = new ArrayList<>();

        SqlQuery(MainEntityType type) {
            this.type = type;
        }

        DataSet run(String selectFields, QFilter[] filters, String orderBys, int start, int top, boolean distinct) {
            List<String> columns = new ArrayList<>();
            // selectFields must not be null; example: "number, entry.qty" gives [a.fnumber,
            // e0.fqty] when those are the column aliases.
            for (String field : selectFields.split(",")) {
                columns.add(column(field));
            }
            StringBuilder where = new StringBuilder();
            // Null filters give no where clause; conditions are combined only with and.
            for (int i = 0; filters != null && i < filters.length; i++) {
                where.append(i == 0 ? " where " : " and ").append(condition(filters[i]));
            }
            StringBuilder order = new StringBuilder();
            // Each order item is "property [desc]"; any second word other than desc, asc for
            // instance, sorts ascending.
            for (String orderBy : orderBys == null || orderBys.trim().isEmpty() ? new String[0] : orderBys.split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                order.append(order.length() == 0 ? " order by " : ", ").append(column(parts[0]))
                    .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : "");
            }
            // Built only after columns, conditions and order are resolved, because column()
            // registers the joins on the way.
            StringBuilder sql = new StringBuilder("select ").append(distinct ? "distinct " : "")
                .append(String.join(", ", columns)).append(" from ").append(type.getAlias()).append(" a");
            for (Map.Entry<EntryProp, String> join : joins.entrySet()) {
                EntityType itemType = (EntityType) join.getKey().getDynamicCollectionItemPropertyType();
                // Example: the first entry table t_entry gives " left join t_entry e0 on e0.fid =
                // a.fid" when the primary key column is fid.
                sql.append(" left join ").append(itemType.getAlias()).append(' ').append(join.getValue())
                    .append(" on ").append(join.getValue()).append('.').append(EntryType.PARENT_COLUMN)
                    .append(" = a.").append(type.getPrimaryKey().getAlias());
            }
            sql.append(where).append(order);
            // Example: top 10 with start 20 adds " limit 10 offset 20"; top -1 adds no limit, top
            // 0 adds "limit 0" and start 0 adds no offset.
            if (top >= 0) {
                sql.append(" limit ").append(top);
            }
            if (start > 0) {
                sql.append(" offset ").append(start);
            }
            // Reads each row by position, one value per select column, so Row indexes follow the
            // order of selectFields.
            List<Row> rows = DB.query(type.getDBRoute(), sql.toString(), params.toArray(), rs -> {
                List<Row> list = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[columns.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    list.add(new Row(values));
                }
                return list;
            });
            return new DataSet(rows);
        }

        private String condition(QFilter filter) {
            // The operator is trimmed and lower-cased, so " LIKE " is accepted and written as
            // like.
            String cp = filter.getCP().trim().toLowerCase();
            if (!COMPARES.contains(cp)) {
                throw new KDException(BosErrorCode.bOS, "unsupported compare: " + filter.getCP());
            }
            // The value is bound rather than inlined; because SQL compares null as unknown, "= ?"
            // bound to null matches no rows.
            params.add(filter.getValue());
            return column(filter.getProperty()) + " " + cp + " ?";
        }

        /**
         * 属性名转为列：名为 X 的基础资料属性取 X_id 的列
         */
        private String column(String name) {
            // Example: "entry.qty" looks only in the entry named entry, while "qty" tries the main
            // entity first and then each entry in order, and the first match wins.
            String prop = name.trim();
            int dot = prop.indexOf('.');
            String entryName = dot > 0 ? prop.substring(0, dot) : null;
            // With no dot, indexOf gives -1 and substring(0) keeps the whole name; a leading dot
            // is dropped and the name is treated as unqualified.
            prop = prop.substring(dot + 1);
            FieldProp field = entryName == null ? field(type, prop) : null;
            if (field != null) {
                return "a." + field.getAlias();
            }
            for (EntryProp entry : type.getEntryProperties()) {
                if (entryName == null || entryName.equals(entry.getName())) {
                    field = field(entry.getDynamicCollectionItemPropertyType(), prop);
                    if (field != null) {
                        // The alias is e plus the number of joins already registered, so it is
                        // fixed on first use and reused for later references to the same entry.
                        return joins.computeIfAbsent(entry, k -> "e" + joins.size()) + "." + field.getAlias();
                    }
                }
            }
            // Unknown names, and qualified names whose entry does not exist, fail here with the
            // name as it was given.
            throw new KDException(BosErrorCode.bOS, type.getName() + " has no field " + name);
        }

        private static FieldProp field(DynamicObjectType type, String name) {
            // Tries the exact name first and then name_id, so the base data property material is
            // found as "material".
            DynamicProperty prop = type.getProperty(name);
            if (prop == null) {
                prop = type.getProperty(name + "_id");
            }
            // Entry properties and other non-column properties resolve to null, so they cannot be
            // selected directly.
            return prop instanceof FieldProp ? (FieldProp) prop : null;
        }
    }
}
