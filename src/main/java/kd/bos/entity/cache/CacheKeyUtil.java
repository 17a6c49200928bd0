/*
 * Reads the account id from the current request context.
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /**
     * 当前请求的账套 id
     */
    public static String getAcctId() {
        return RequestContext.getOrCreate().getAccountId();
    }
}
