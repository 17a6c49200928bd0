/*
 * Fetches and caches an access token for an external AI service whose address, app id, private key
 * and timeout come from public system parameters. getToken first looks in a distributed cache
 * keyed per account. When the entry is missing, stale or a refresh is forced, it posts a request
 * signed by getSHA256Str through getTokenByHttp and stores the JSON-serialized Token for three
 * hours. Token.isValidToken decides freshness, and the parameter helpers turn absent or blank
 * settings into empty strings.
 */
package kd.bos.ai;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.util.HttpClientUtils;

/**
 * ai 平台 token 服务类
 */

public class AISystemTokenService {

    /**
     * Seconds. This is both the cache entry lifetime and, multiplied by 1000, the safety margin in
     * Token.isValidToken.
     */
    private static final int TOKEN_CACHE_TIMEOUT = 10800;// 缓存 3 个小时
    private static final Log log = LogFactory.getLog(AISystemTokenService.class);
    
    /**
     * Shared by all callers; entries are JSON strings of Token stored under the per-account key
     * from getTokenStoreKey.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai_token_cache", new DistributeCacheHAPolicy());
    
    public static final String KEY_APPID = "appid";

    public static final String KEY_TS = "ts";

    public static final String KEY_NONCE = "nonce";

    public static final String AI_SERVER = "aiserver";
    
    public static final String AI_APPID = "aiappid";
    
    public static final String AI_PRIVATE_KEY = "aiprivatekey";
    
    public static final String AI_TIME_OUT = "aitimeout";
    private static final String PROJECTNAME = "bos-business-dao";
    /**
     * Returns the token text, or a localized message when parameters are missing or the HTTP call
     * fails, so callers get a string either way. With regen true the cache is never read and a new
     * token is always requested.
     */
    public static String getToken(boolean regen) {

        Token tokenObj = null;
        // 从缓存里面获取 ai 平台的 token
        // cache 的 key 是每个账套隔离用的
        // cache 的 value 是一个对象，包含 token 和 过期时间
        String token = cache.get(getTokenStoreKey());
        // 是否需要刷新 token
        boolean requireRefreshToken = true;
        if (!regen && StringUtils.isNotBlank(token)) {
            tokenObj = SerializationUtils.fromJsonString(token, Token.class);
            // A cached token that fails isValidToken (nonzero code, blank text, or expiry within
            // three hours) falls through to the refresh path.
            if (tokenObj.isValidToken()) {
                // token 还有效，不需要重新获取
                requireRefreshToken = false;
            }
        }

        if (regen || requireRefreshToken) {
            // 从缓存取到的为空或者过期了，或者需要重新生成的时候，重新生成
            String aiServer = getPublicParameter(AI_SERVER);
            String authUrl = String.format("%s/oauth/auth", aiServer);// 后缀固定的是 /oauth/auth
            String appId = getPublicParameter(AI_APPID);
            String privateKey = getPublicParameter(AI_PRIVATE_KEY);

            // 配置信息为空，直接返回
            if (StringUtils.isBlank(aiServer) || StringUtils.isBlank(appId) || StringUtils.isBlank(privateKey)) {
                // Logs the parameter map with the private key removed by getLoggableParameters.
                log.warn("系统参数：" + SerializationUtils.toJsonString(getLoggableParameters()));
                return ResManager.loadKDString("ai 平台对应参数未配置", "AISystemTokenService_1", PROJECTNAME, new Object[0]);
            }

            tokenObj = getTokenByHttp(authUrl, appId, privateKey);

            if (tokenObj == null) {
                log.warn("获取ai平台token失败，系统参数：" + SerializationUtils.toJsonString(getLoggableParameters()));
                return String.format(ResManager.loadKDString("访问ai平台无法访问,参数如下：authUrl :%1$s, appId: %2$s", "AISystemTokenService_2", PROJECTNAME, new Object[0]), authUrl, appId);
            }
            // Only a non-null HTTP result is cached; the response is not passed through
            // isValidToken before it is stored and returned.
            cache.put(getTokenStoreKey(), SerializationUtils.toJsonString(tokenObj), TOKEN_CACHE_TIMEOUT);
        }
        return tokenObj != null ? tokenObj.getToken() : "";

    }

    // 用于日志输出的系统参数，去掉私钥
    private static Map<String, Object> getLoggableParameters() {
        // Returns null when no public parameters are loaded, and callers serialize that null as it
        // is.
        Map<String, Object> paramData = ParameterReader.loadPublicParameterFromCache();
        if (paramData == null) {
            return null;
        }
        Map<String, Object> loggable = new HashMap<String, Object>(paramData);
        loggable.remove(AI_PRIVATE_KEY);
        return loggable;
    }

    private static String getTokenStoreKey() {
        // Prefixing with the account id keeps each account's token separate in the shared cache.
        return CacheKeyUtil.getAcctId() + "aitoken";
    }
    public static String getPublicParameter(String key) {
        Map<String, Object> paramData = ParameterReader.loadPublicParameterFromCache();
        // An absent map, a missing key and a blank value all yield "", which getToken treats as
        // unconfigured.
        if (paramData != null && paramData.containsKey(key)) {
            Object value = paramData.get(key);
            return StringUtils.isBlank(value) ? "" : String.valueOf(value);
        }
        return "";
    }

    /**
     * Returns null on an empty response or on any exception, so getToken can report the failure.
     * The same millisecond timeout is passed for both timeout arguments of HttpClientUtils.post.
     */
    protected static Token getTokenByHttp(String authUrl, String appId, String privateKey) {
        // 没有配置超时或者为空，设置一个默认的超时（10 秒）（单位毫秒）
        String aiTimeOut = StringUtils.isBlank(getPublicParameter(AI_TIME_OUT)) ? "10000" : getPublicParameter(AI_TIME_OUT);

        // 构建 Http 请求数据的参数等等
        int timeOut = Integer.parseInt(aiTimeOut);

        long timestamp = System.currentTimeMillis();

        Map<String, Object> postData = new HashMap<String, Object>();
        postData.put(KEY_APPID, appId);
        postData.put(KEY_TS, String.valueOf(timestamp));
        // The nonce hashes the same timestamp that is sent as ts, so the receiver can recompute it
        // from appid and ts.
        postData.put(KEY_NONCE, getSHA256Str(appId, privateKey, timestamp));

        // 假如异常，记录访问 ai 平台故障
        try {
            String resultStr = HttpClientUtils.post(authUrl, null, postData, timeOut, timeOut);
            if (StringUtils.isNotBlank(resultStr)) {
                return SerializationUtils.fromJsonString(resultStr, Token.class);
            } else {
                log.info("请求AI 平台token 失败，连接超时");
            }
        } catch (Exception e) {
            log.error(ResManager.loadKDString("访问ai平台故障", "AISystemTokenService_3", PROJECTNAME, new Object[0]), e);
        }
        return null;

    }

    /**
     * Concatenates app id, private key and millisecond timestamp, hashes the UTF-8 bytes with
     * SHA-256 and returns the lowercase hex digest of 64 characters.
     */
    protected static String getSHA256Str(String appid, String privateKey, long timestamp) {
        final String hashVal = appid + privateKey + timestamp;
        return Hashing.sha256()
                .hashString(hashVal, Charsets.UTF_8)
                .toString();
    }

    /**
     * Bean deserialized from the auth response and round-tripped through the cache as JSON; a code
     * of 0 marks success.
     */
    public static class Token {

        private long expireTime;
        private int code;
        private String aiToken;

        public Token() {

        }

        public Token(long expireTime, int code, String token) {
            this.expireTime = expireTime;
            this.code = code;
            this.aiToken = token;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getToken() {
            return aiToken;
        }

        public void setToken(String token) {
            this.aiToken = token;
        }

        public boolean isValidToken() {
            // Expiry must be more than 10,800,000 ms away. With expireTime = now + 4 h the token
            // is valid; with now + 2 h it is refreshed. expireTime is compared with
            // System.currentTimeMillis, so it is in epoch milliseconds.
            return 0 == code && StringUtils.isNotBlank(aiToken) && (expireTime - TOKEN_CACHE_TIMEOUT * 1000) > System.currentTimeMillis();
        }
    }
}
