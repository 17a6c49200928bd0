/*
 * Wraps one lazily created, process-wide pooled Jedis client and prefixes every key with the
 * region name, so different regions share Redis without key clashes. Each method maps to one Redis
 * string, hash or set command.
 */
package kd.bos.cache;

import java.net.URI;
import java.util.Set;

import redis.clients.jedis.JedisPooled;

/**
 * 分布式缓存（Redis），key 以区域名为前缀；首次使用时按系统属性 redis.url 连接
 */
public class DistributeSessionlessCache {
    /**
     * volatile lets the double-checked creation in redis() hand a fully built client to other
     * threads.
     */
    private static volatile JedisPooled jedis;

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    private static JedisPooled redis() {
        if (jedis == null) {
            synchronized (DistributeSessionlessCache.class) {
                if (jedis == null) {
                    // redis.url is read only on first use, so changing it later has no effect on
                    // the existing client.
                    jedis = new JedisPooled(URI.create(System.getProperty("redis.url")));
                }
            }
        }
        return jedis;
    }

    private String key(String key) {
        // For example, region "perm" and key "u1" give "perm:u1".
        return region + ":" + key;
    }

    public String get(String key) {
        return redis().get(key(key));
    }

    public void put(String key, String value, int timeoutSeconds) {
        // Uses setex, so the key expires after timeoutSeconds.
        redis().setex(key(key), timeoutSeconds, value);
    }

    public String get(String hashKey, String field) {
        return redis().hget(key(hashKey), field);
    }

    public void put(String hashKey, String field, String value) {
        redis().hset(key(hashKey), field, value);
    }

    public void remove(String hashKey, String field) {
        redis().hdel(key(hashKey), field);
    }

    public void remove(String key) {
        redis().del(key(key));
    }

    public void addToSet(String key, String[] values) {
        redis().sadd(key(key), values);
    }

    public String[] getSetValues(String key) {
        Set<String> values = redis().smembers(key(key));
        // Redis returns set members in no fixed order, so the array order is unspecified.
        return values.toArray(new String[0]);
    }
}
