/*
 * Entity type for the rows of an entry table; ORM joins PARENT_COLUMN to the main table's primary
 * key column.
 */
package kd.bos.entity;

/**
 * 分录类型：表的主键列为 FEntryId，以列 fid 关联主实体
 */
public class EntryType extends EntityType {
    public static final String PARENT_COLUMN = "fid";

    public EntryType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }
}
