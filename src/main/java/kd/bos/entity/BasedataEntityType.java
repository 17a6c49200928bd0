/*
 * Main entity type for base data that also records which property holds a record's number, filled
 * from NumberProperty when parsed from JSON.
 */
package kd.bos.entity;

/**
 * 基础资料实体类型
 */
public class BasedataEntityType extends MainEntityType {
    private String numberProperty;

    public BasedataEntityType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }

    /**
     * 编码属性名，未定义时为 null
     */
    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
