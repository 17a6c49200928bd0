/*
 * Contract for reading and writing one named value on an entity object; DynamicProperty implements
 * it.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
