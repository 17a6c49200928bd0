/*
 * Process-wide cache of query results, shared by every manager for the same entity name. get and
 * put address the map of one filter key, and removeByDt drops every filter key of the entity at
 * once.
 */
package kd.bos.orm.datamanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * JVM 内的实体数据缓存，按实体名存放：每个查询条件对应其结果（主键 -&gt; 对象）
 */
public class DataEntityCacheManager {
    /**
     * Static, so separate managers for one entity see the same entries.
     */
    private static final Map<String, Map<String, Map<Object, DynamicObject>>> CACHE = new ConcurrentHashMap<>();

    private final String entityName;

    public DataEntityCacheManager(IDataEntityType type) {
        this.entityName = type.getName();
    }

    public Map<Object, DynamicObject> get(String filterKey) {
        Map<String, Map<Object, DynamicObject>> entries = CACHE.get(entityName);
        // Returns null when nothing is cached for this entity or key, which differs from a cached
        // empty map.
        return entries == null ? null : entries.get(filterKey);
    }

    public void put(String filterKey, Map<Object, DynamicObject> objs) {
        // Creates the entity's inner map on first put; a second put with the same filter key
        // replaces the earlier result.
        CACHE.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>()).put(filterKey, objs);
    }

    /**
     * 清除该实体的全部缓存
     */
    public void removeByDt() {
        CACHE.remove(entityName);
    }
}
