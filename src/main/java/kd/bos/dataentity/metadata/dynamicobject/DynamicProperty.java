/*
 * Base for an entity property: it maps a property name to its column alias, supplies the default
 * for new objects and converts values on set. Reads and writes delegate to DynamicObject get and
 * set, so the fast variants behave the same as the plain ones.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态实体的属性：名称、存储的列（Alias）、新对象上的默认值与值类型的转换
 */
public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;

    protected DynamicProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * 新建对象时属性的值
     */
    public abstract Object createDefault();

    /**
     * 把给定值转为属性的值类型
     */
    public Object convert(Object value) {
        // By default the value passes through unchanged.
        return value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
