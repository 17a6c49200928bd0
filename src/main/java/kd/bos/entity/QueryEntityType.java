/*
 * Query entity with no table of its own. It names a main entity and preset filters, finds the main
 * type through EntityMetadataCache and runs queries through ORM against that main entity.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 查询实体：读取主实体（JSON 的 MainEntity）的数据，带预置条件（Filters）
 */
public class QueryEntityType extends MainEntityType {
    private final String mainEntity;
    private final List<QFilter> filters;

    public QueryEntityType(String name, String mainEntity, List<QFilter> filters) {
        // Null alias and route key: the route becomes DBRoute.meta and no table is named.
        super(name, null, null);
        this.mainEntity = mainEntity;
        this.filters = filters;
    }

    /**
     * 预置条件的新列表，调用方可加入条件而不改变本实体
     */
    public List<QFilter> getQFilter() {
        return new ArrayList<>(filters);
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(mainEntity);
    }

    /**
     * Returns a new empty list on every call.
     */
    public List<EntityType> getAllJoinEntityType() {
        return new ArrayList<>();
    }

    /**
     * 从第 start 行起查询主实体，最多 limit 行（小于 0 为全部）
     */
    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        // Preset filters are not applied here; callers pass getQFilter's list together with their
        // own conditions.
        return ORM.create().queryDataSet(getClass().getName(), mainEntity, selectFields, filters, orderBys, start, limit);
    }
}
