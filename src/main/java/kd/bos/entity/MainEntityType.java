/*
 * Main entity type that can find a property by name in itself and in its entries.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 主实体类型，可含分录
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }

    /**
     * 按名称找属性，先找主实体，再找各分录
     */
    public DynamicProperty findProperty(String name) {
        DynamicProperty prop = getProperty(name);
        // The loop continues after a match but only fills prop while it is null. The main entity
        // therefore wins, and after it the first entry in definition order that has the name.
        for (EntryProp entry : getEntryProperties()) {
            if (prop == null) {
                prop = entry.getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return prop;
    }
}
