/*
 * Carries no state: both constructors ignore their arguments, and the factory never reads a
 * policy.
 */
package kd.bos.cache;

/**
 * 分布式缓存的高可用策略。本模块只连一台 Redis，策略不改变缓存的行为。
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
