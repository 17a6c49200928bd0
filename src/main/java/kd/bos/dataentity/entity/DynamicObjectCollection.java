/*
 * List of entry rows that knows its row type, so addNew can create a row with that type's defaults
 * and append it.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 分录行的集合
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the row type is not carried through Java serialization.
     */
    private final transient DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
