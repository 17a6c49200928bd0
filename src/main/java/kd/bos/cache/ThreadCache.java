/*
 * Memoizes supplier results per thread in a ThreadLocal HashMap that is never cleared, so values
 * last for the thread's life. A null result is not stored, so the supplier runs again next time.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 线程内缓存：同一线程再次取同一 key 时不再调用 supplier；空值不缓存
 */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> values = VALUES.get();
        T value = (T) values.get(key);
        if (value == null) {
            value = supplier.get();
            if (value != null) {
                values.put(key, value);
            }
        }
        return value;
    }
}
