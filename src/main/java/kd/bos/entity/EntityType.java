/*
 * Base for table-backed types. It stores the table alias and a route, finds the primary key by the
 * fixed name id, and filters its properties by class, so callers can tell column fields apart from
 * entry collections.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * 存储在表中的实体类型：Alias 为表名，主键为属性 id
 */
public class EntityType extends DynamicObjectType {
    private final String alias;
    private final DBRoute dbRoute;

    public EntityType(String name, String alias, String dbRouteKey) {
        super(name);
        this.alias = alias;
        // No route key means DBRoute.meta; any other key gets a new DBRoute for this type.
        this.dbRoute = dbRouteKey == null ? DBRoute.meta : new DBRoute(dbRouteKey);
    }

    public String getAlias() {
        return alias;
    }

    public DBRoute getDBRoute() {
        return dbRoute;
    }

    public DynamicProperty getPrimaryKey() {
        // Returns null if no property named id was defined; ORM uses this key's alias as the join
        // target for entry tables.
        return getProperty("id");
    }

    /**
     * 存储在本表列中的属性，按定义顺序
     */
    public List<FieldProp> getFieldProperties() {
        return propertiesOf(FieldProp.class);
    }

    /**
     * 分录属性，按定义顺序
     */
    public List<EntryProp> getEntryProperties() {
        return propertiesOf(EntryProp.class);
    }

    /**
     * Filters getProperties in order with isInstance, so subclasses of the requested kind are
     * included; each call returns a new list.
     */
    private <P> List<P> propertiesOf(Class<P> kind) {
        List<P> props = new ArrayList<>();
        for (DynamicProperty prop : getProperties()) {
            if (kind.isInstance(prop)) {
                props.add(kind.cast(prop));
            }
        }
        return props;
    }
}
