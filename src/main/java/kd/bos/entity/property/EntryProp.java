/*
 * Property whose value is a collection of entry rows; MainEntityType and ORM search its item type
 * to find entry fields.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/**
 * 分录属性：值为分录行的集合
 */
public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        // No column alias, because entry rows live in their own table and not in a column.
        super(name, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object createDefault() {
        // Each call gives a new empty collection typed to the entry.
        return new DynamicObjectCollection(itemType);
    }
}
