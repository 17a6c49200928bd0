/*
 * Hands out Redis-backed region caches and local caches from one shared instance. Local caches
 * live in a concurrent map keyed by account id and type, so repeated requests share one cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工厂：分布式缓存（Redis）与按账套隔离的本地内存缓存
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache<?>> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        // The policy is ignored, and each call returns a new wrapper over the shared Redis client.
        return new DistributeSessionlessCache(region);
    }

    /**
     * 同一账套、同一类型返回同一个缓存实例
     */
    @SuppressWarnings("unchecked")
    public <V> LocalMemoryCache<V> $getOrCreateLocalMemoryCache(String accountId, String type, CacheConfigInfo info) {
        // The key is "accountId.type"; info is used only when the cache is first created.
        return (LocalMemoryCache<V>) localCaches.computeIfAbsent(accountId + "." + type, k -> new LocalMemoryCache<V>(info));
    }
}
