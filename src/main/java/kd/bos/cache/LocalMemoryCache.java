/*
 * Keeps entries in an access-ordered LinkedHashMap, each stored as a value and its put time in
 * millis, with every method synchronized on the cache. Expiry is checked lazily on get. Size is
 * capped by dropping the least recently accessed entry when a put goes over the maximum.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JVM 内的缓存：条目超过 timeout 秒后失效，超过最大条目数时淘汰最久未用的条目
 */
public class LocalMemoryCache<V> {
    private final long timeoutMillis;
    private final Map<String, Object[]> items;

    LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info.getTimeout() * 1000L;
        final int max = info.getMaxItemSize();
        this.items = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                // Zero or negative max disables eviction; with max 2, a third distinct put drops
                // the least recently used entry.
                return max > 0 && size() > max;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public synchronized V get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        // With a 60 s timeout, an entry put 61 s ago is removed and null is returned.
        if (timeoutMillis > 0 && System.currentTimeMillis() - (Long) item[1] > timeoutMillis) {
            items.remove(key);
            return null;
        }
        return (V) item[0];
    }

    public synchronized void put(String key, V value) {
        items.put(key, new Object[] {value, System.currentTimeMillis()});
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            items.remove(key);
        }
    }
}
