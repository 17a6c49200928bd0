/*
 * Binds one context per thread through a ThreadLocal. get returns null until getOrCreate has bound
 * one on this thread; getOrCreate creates an empty context once and then reuses it.
 */
package kd.bos.context;

/**
 * 当前请求的上下文，绑定在线程上；调用方开启请求时设置账套与用户
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
