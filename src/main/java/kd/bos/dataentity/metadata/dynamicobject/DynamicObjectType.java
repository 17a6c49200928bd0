/*
 * Describes an entity type by its name, its display name and properties kept in insertion order
 * and keyed by name. DynamicObject reads these properties to prefill, convert and validate its
 * values. Adding a property whose name already exists replaces it but keeps its original position.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 动态实体类型：名称、显示名与有序的属性
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    /**
     * Starts as an empty locale value, so getDisplayName is non-null until null is set.
     */
    private OrmLocaleValue displayName = new OrmLocaleValue();
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public OrmLocaleValue getDisplayName() {
        return displayName;
    }

    public void setDisplayName(OrmLocaleValue displayName) {
        this.displayName = displayName;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public List<DynamicProperty> getProperties() {
        // Returns a copy, so changing the list does not change the type's properties.
        return new ArrayList<>(properties.values());
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
