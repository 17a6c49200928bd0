/*
 * Mutable holder for one report query's entity, filters, fields, order and row limit, with no
 * filters and no limit by default.
 */
package kd.bos.entity.report;

import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/**
 * 报表查询的参数：实体、条件、字段、排序与行数（小于 0 为全部）
 */
public class ReportQueryBuilder {
    private EntityType entityType;
    /**
     * An empty array rather than null, so iterating needs no null check unless setFilters(null) is
     * called.
     */
    private QFilter[] filters = new QFilter[0];
    private String selectFields;
    private String orderBys;
    /**
     * -1 means no row cap, which matches ORM, where a negative top adds no limit clause.
     */
    private int limit = -1;

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
