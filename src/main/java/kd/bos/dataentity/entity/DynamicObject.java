/*
 * Stores an entity's values in a map keyed by property name, prefilled with each property's
 * default, plus a DataEntityState used for persistence. Writes go through set, which rejects names
 * the type lacks and converts the value through the property. get reads the map directly and does
 * no conversion.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 动态实体对象：新建时每个属性取其默认值
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty prop : type.getProperties()) {
            // Every property starts with its createDefault value, so get on a known name returns
            // that default before any set.
            values.put(prop.getName(), prop.createDefault());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        // An unknown name returns null here, whereas set throws for it.
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            // Message example: type "bill" without "qty" gives "bill has no property qty".
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        values.put(name, prop.convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        // Casts the stored value, so it fails if the property holds anything other than a
        // collection.
        return (DynamicObjectCollection) get(name);
    }
}
