/*
 * Plain holder for the settings LocalMemoryCache reads once at creation: timeout in seconds, where
 * 0 disables expiry, and maximum entry count, where 0 means unlimited.
 */
package kd.bos.cache;

/**
 * 本地缓存配置：超时（秒，0 为不过期）与最大条目数（0 为不限）
 */
public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
