/*
 * Looks up industry product version records and their version captions through three tiers: a
 * per-account local memory cache, a shared distributed cache reached through ThreadCache, and then
 * the meta database. Each public getter follows the same read-through path and writes JSON strings
 * back into both caches only when the database yields a non-empty result. Cache keys are built
 * from the inputs, lowercased, and suffixed with ".cache_key". In the distributed cache they are
 * stored as fields under one account-specific root key. The clearCache overloads must rebuild
 * exactly the keys the getters use, and the filter-list query relies on comparePartVer to pick the
 * newest release.
 */
package kd.bos.dbversion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 获取行业版本信息服务类<br>
 * 1. f7版本过滤列表 getVersionInfos<br>
 * 2. 版本可见性校验 getVersion<br>
 * 3. 版本描述信息捕获 getCaptionInfos、getCaption
 */
@SdkPublic
public class IndustryVersionService {

    private static Log log = LogFactory.getLog(IndustryVersionService.class);

    /**
     * Used three ways: as the distributed cache region, as the local memory cache region, and as
     * the middle part of the root key.
     */
    private static final String INDUSTRY_VERSION_TYPE = "INDUSTRY_VERSION_TYPE_REGION";

    private static final String COSMIC_BOS = "cosmic_bos";

    private static final String CCS_PREFIX = "constellation_";

    private static final String GALAXY_PREFIX = "galaxy_";

    /**
     * Evaluates to "cosmic_bos_constellation_" and serves only as a cache key; the database query
     * receives the bare CCS_PREFIX instead.
     */
    private static final String COSMIC_BOS_CCS_PREFIX = COSMIC_BOS + "_" + "constellation_";

    private static final String COSMIC_BOS_GALAXY_PREFIX = COSMIC_BOS + "_" + "galaxy_";

    /**
     * Fixed suffix naming the single cached entry that holds every version joined with its
     * captions.
     */
    private static final String COSMIC_BOS_VERSION_CAPTION_LIST = "cosmic_bos_version_caption_list";

    /**
     * Every caption key begins with this prefix followed by "."; clearCache reconstructs the same
     * strings to evict them.
     */
    private static final String VERSION_CAPTION_PREFIX = "version_caption_";

    /**
     * Shared by all threads. Values are put and read as fields under getRootCacheKey(), so entries
     * are scoped to the current account.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(INDUSTRY_VERSION_TYPE, new DistributeCacheHAPolicy());

    /**
     * 逻辑： <br>
     * 1、从local cache读取版本信息。如果读到，直接返回； <br>
     * 2、local cache没读到，则继续从redis中读取版本信息。如果读到，写入local cache，返回； <br>
     * 3、redis cache没读到，则查数据库。 <br>
     * 
     * 查询数据库返回null，说明出异常了，不走下一步缓存动作 <br>
     * 
     * @param productNumber 产品编码
     * @return 产品版本信息
     */
    public static List<IndustryVersionInfo> getVersion(String productNumber) {
        // Key lookup goes through genVersionCacheKey, so "Prod_A" and "prod_a" share one entry.
        String verStr = getFromLocalCache(productNumber);
        List<IndustryVersionInfo> versionList = new ArrayList<IndustryVersionInfo>(10);
        // A local hit counts only if it parses to a non-empty list; an empty or unparsable local
        // value falls through to the distributed cache.
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                return versionList;
            }
        }
        // local cache中没读到，继续从redis里读取
        verStr = getFromCache(productNumber);
        // Any non-blank distributed value ends the lookup here, even one that parses to an empty
        // list. Only a non-empty list is copied into the local cache.
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                putToLocalCache(productNumber, verStr);
            }
            return versionList; // redis cache中读取到了
        }
        // redis cache也没读取到，则查数据库
        versionList = getVersionFromDB(productNumber);
        // A null (query failure) or empty list is not cached, so the next call for the same
        // product queries the database again.
        if (versionList != null && !versionList.isEmpty()) {
            String str = SerializationUtils.toJsonString(versionList);
            putToLocalCache(productNumber, str);
            putToCache(productNumber, str);
        }
        return versionList;
    }

    /**
     * 逻辑： <br>
     * 1、从local cache读取版本信息。如果读到，直接返回； <br>
     * 2、local cache没读到，则继续从redis中读取版本信息。如果读到，写入local cache，返回； <br>
     * 3、redis cache没读到，则查数据库。 <br>
     * 
     * 此方法用于校验产品的版本可见性。此方法不返回版本描述信息。
     * <br>
     * 如果要取产品版本描述信息，可使用getCaption方法
     * 
     * @param productNumber，产品编码
     * @param isv，isv
     * @return 产品版本信息
     */
    public static IndustryVersionInfo getVersion(String productNumber, String isv) {
        // Uses the product-plus-isv key, which is separate from the product-only list key read by
        // getVersion(productNumber).
        String verStr = getFromLocalCache(productNumber, isv);
        if (StringUtils.isNotBlank(verStr)) {
            // A local hit is returned as parsed, with no null check, unlike the list getters.
            return SerializationUtils.fromJsonString(verStr, IndustryVersionInfo.class);
        }
        // local cache中没读到，继续从redis里读取
        verStr = getFromCache(productNumber, isv);
        if (StringUtils.isNotBlank(verStr)) {
            putToLocalCache(productNumber, isv, verStr);
            return SerializationUtils.fromJsonString(verStr, IndustryVersionInfo.class);
        }
        // redis cache也没读取到，则查数据库
        IndustryVersionInfo verInfo = getVersionFromDB(productNumber, isv);
        // A missing row or failed query gives null, which is neither cached nor replaced, so
        // callers must handle null.
        if (verInfo != null) {
            String str = SerializationUtils.toJsonString(verInfo);
            putToLocalCache(productNumber, isv, str);
            putToCache(productNumber, isv, str);
        }
        return verInfo;
    }

    /**
     * 取cosmic_bos，ccs的版本信息，用于版本过滤列表。<br>
     * 如果缓存中没取到<br>
     * 则查询数据库
     * 
     * @return IndustryVersionInfo集合
     */
    public static List<IndustryVersionInfo> getVersionInfos() {
        // The result is at most two entries: the cosmic_bos record and the highest-versioned
        // constellation_ product, as selected in getVersionInfosFromDB.
        String verStr = getFromLocalCache(COSMIC_BOS_CCS_PREFIX);
        List<IndustryVersionInfo> versionList = new ArrayList<IndustryVersionInfo>(10);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                return versionList;
            }
        }
        verStr = getFromCache(COSMIC_BOS_CCS_PREFIX);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                putToLocalCache(COSMIC_BOS_CCS_PREFIX, verStr);
            }
            return versionList;
        }
        // Passes the bare prefix; getVersionInfosFromDB appends the SQL wildcard.
        versionList = getVersionInfosFromDB(CCS_PREFIX);
        if (versionList != null && !versionList.isEmpty()) {
            String str = SerializationUtils.toJsonString(versionList);
            putToLocalCache(COSMIC_BOS_CCS_PREFIX, str);
            putToCache(COSMIC_BOS_CCS_PREFIX, str);
        }
        return versionList;
    }
    
    /**
     * 取cosmic_bos，galaxy的版本信息，用于版本过滤列表。<br>
     * 如果缓存中没取到<br>
     * 则查询数据库
     * 
     * @return IndustryVersionInfo集合
     */
    public static List<IndustryVersionInfo> getGalaxyVersionInfos() {
        // Same flow as getVersionInfos, but under its own cache key, so the constellation and
        // galaxy lists are cached and cleared independently.
        String verStr = getFromLocalCache(COSMIC_BOS_GALAXY_PREFIX);
        List<IndustryVersionInfo> versionList = new ArrayList<IndustryVersionInfo>(10);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                return versionList;
            }
        }
        verStr = getFromCache(COSMIC_BOS_GALAXY_PREFIX);
        if (StringUtils.isNotBlank(verStr)) {
            versionList = SerializationUtils.fromJsonStringToList(verStr, IndustryVersionInfo.class);
            if (versionList != null && !versionList.isEmpty()) {
                putToLocalCache(COSMIC_BOS_GALAXY_PREFIX, verStr);
            }
            return versionList;
        }
        versionList = getVersionInfosFromDB(GALAXY_PREFIX);
        if (versionList != null && !versionList.isEmpty()) {
            String str = SerializationUtils.toJsonString(versionList);
            putToLocalCache(COSMIC_BOS_GALAXY_PREFIX, str);
            putToCache(COSMIC_BOS_GALAXY_PREFIX, str);
        }
        return versionList;
    }

    /**
     * 取cosmic_bos版本描述信息。<br>
     * 用于版本过滤列表时，填充版本的版本描述信息。<br>
     * 版本信息可超过1条，但此方法一次性取出。一次取出待版本过滤列表的&nbsp;版本描述信息的缓存。
     * 
     * @return 版本描述信息
     */
    public static List<IndustryVersionInfo> getCaptionInfos() {
        // Resolves to the stored key "version_caption_.cosmic_bos_version_caption_list.cache_key"
        // once genVersionCacheKey is applied.
        String cacheKey = VERSION_CAPTION_PREFIX + "." + COSMIC_BOS_VERSION_CAPTION_LIST;
        String captionStr = getFromLocalCache(cacheKey);
        List<IndustryVersionInfo> captionList = new ArrayList<IndustryVersionInfo>(10);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                return captionList;
            }
        }
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                putToLocalCache(cacheKey, captionStr);
            }
            return captionList;
        }
        // Unlike the per-product caption queries, this one applies no caption filter and no
        // ordering.
        captionList = getCaptionInfosFromDB();
        if (captionList != null && !captionList.isEmpty()) {
            String str = SerializationUtils.toJsonString(captionList);
            putToLocalCache(cacheKey, str);
            putToCache(cacheKey, str);
        }
        return captionList;
    }

    /**
     * 取产品版本描述信息。<br>
     * 按产品名称查询，取到所有该产品的版本描述信息
     * 
     * @param productName 产品名称
     * @return 版本描述信息
     */
    public static List<IndustryVersionInfo> getCaption(String productName) {
        // For productName "Demo" the stored key is "version_caption_.demo.cache_key".
        String cacheKey = VERSION_CAPTION_PREFIX + "." + productName;
        // 取local cache
        List<IndustryVersionInfo> captionList = new ArrayList<IndustryVersionInfo>(10);
        String captionStr = getFromLocalCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                return captionList;
            }
        }
        // local cache中没读到，继续从redis里读取
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                putToLocalCache(cacheKey, captionStr);
            }
            return captionList;
        }
        // redis cache也没读取到，则查数据库
        captionList = getCaptionFromDB(productName);
        if (captionList != null && !captionList.isEmpty()) {
            String str = SerializationUtils.toJsonString(captionList);
            putToLocalCache(cacheKey, str);
            putToCache(cacheKey, str);
        }
        return captionList;
    }

    /**
     * 取产品版本描述信息。<br>
     * 通过like查询，取产品的所有版本描述信息
     * 
     * @param isv isv
     * @param productName 产品名称的前缀
     * @return 版本描述信息
     */
    public static List<IndustryVersionInfo> getCaption(String isv, String productName) {
        // The isv comes before the name prefix. For isv "Isv1" and prefix "Demo" the stored key is
        // "version_caption_.isv1.demo.cache_key", which is distinct from getCaption(productName).
        String cacheKey = VERSION_CAPTION_PREFIX + "." + isv + "." + productName;
        // 取local cache
        List<IndustryVersionInfo> captionList = new ArrayList<IndustryVersionInfo>(10);
        String captionStr = getFromLocalCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                // Logs the full cached JSON on every local hit.
                log.info("versionCaption local cache : " + captionStr);
                return captionList;
            }

        }
        // local cache中没读到，继续从redis里读取
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionList = SerializationUtils.fromJsonStringToList(captionStr, IndustryVersionInfo.class);
            if (captionList != null && !captionList.isEmpty()) {
                putToLocalCache(cacheKey, captionStr);
            }
            log.info("versionCaption redis cache : " + captionStr);
            return captionList;
        }
        // redis cache也没读取到，则查数据库
        captionList = getCaptionFromDB(isv, productName);
        if (captionList != null && !captionList.isEmpty()) {
            String str = SerializationUtils.toJsonString(captionList);
            putToLocalCache(cacheKey, str);
            putToCache(cacheKey, str);
            log.info("versionCaption db : " + str);
        }
        return captionList;
    }
    
    /**
     * 取产品版本描述信息。<br>
     * 按产品编码、isv和产品名称查询单条版本描述信息
     * 
     * @param productNumber 产品编码
     * @param isv isv
     * @param productName 产品名称
     * @return 版本描述信息
     */
    public static IndustryVersionInfo getCaption(String productNumber, String isv, String productName) {
        // The order is product number, product name, then isv; clearCache(productNumber, isv,
        // productName) builds the same order, so both must change together.
        String cacheKey = VERSION_CAPTION_PREFIX + "." + productNumber + "." + productName + "." + isv;
        // 取local cache
        IndustryVersionInfo captionInfo = null;
        String captionStr = getFromLocalCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            // A local value that parses to null falls through to the distributed cache.
            captionInfo = SerializationUtils.fromJsonString(captionStr, IndustryVersionInfo.class);
            if (captionInfo != null) {
                log.info("versionCaption local cache : " + captionStr);
                return captionInfo;
            }
        }
        // local cache中没读到，继续从redis里读取
        captionStr = getFromCache(cacheKey);
        if (StringUtils.isNotBlank(captionStr)) {
            captionInfo = SerializationUtils.fromJsonString(captionStr, IndustryVersionInfo.class);
            if (captionInfo != null) {
                putToLocalCache(cacheKey, captionStr);
            }
            log.info("versionCaption redis cache : " + captionStr);
            return captionInfo;
        }
        // redis cache也没读取到，则查数据库
        captionInfo = getCaptionFromDB(productNumber, isv, productName);
        if (captionInfo != null) {
            String str = SerializationUtils.toJsonString(captionInfo);
            putToLocalCache(cacheKey, str);
            putToCache(cacheKey, str);
            log.info("versionCaption db : " + str);
        }
        return captionInfo;
    }

    /**
     * Evicts the caption entries that the getCaption overloads and getCaptionInfos would read for
     * these arguments, from both the local and distributed caches.
     */
    public static void clearCache(String productNumber, String isv, String productName) {
        // Only the exact name is cleared. Prefix-based entries cached by getCaption(isv, prefix)
        // under other isv or prefix values stay in place.
        String cacheKey = VERSION_CAPTION_PREFIX + "." + productName;
        getLocalCache().remove(new String[] {genVersionCacheKey(cacheKey)});
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        
        // Matches the key layout of getCaption(productNumber, isv, productName).
        cacheKey = VERSION_CAPTION_PREFIX + "." + productNumber + "." + productName + "." + isv;
        getLocalCache().remove(new String[] {genVersionCacheKey(cacheKey)});
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        
        // Matches the isv-then-name layout of getCaption(isv, productName), using productName as
        // the prefix.
        cacheKey = VERSION_CAPTION_PREFIX + "." + isv + "." + productName;
        getLocalCache().remove(new String[] {genVersionCacheKey(cacheKey)});
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        
        // The shared all-captions list is always evicted, because any product's captions may
        // appear in it.
        cacheKey = VERSION_CAPTION_PREFIX + "." + COSMIC_BOS_VERSION_CAPTION_LIST;
        getLocalCache().remove(new String[] {genVersionCacheKey(cacheKey)});
        cache.remove(getRootCacheKey(), genVersionCacheKey(cacheKey));
        
        // Finally removes the account's root key itself from the distributed cache, after the
        // individual fields.
        cache.remove(getRootCacheKey());
    }

    /**
     * Builds a version filter list from rows whose product number is exactly cosmic_bos or starts
     * with productPrefix.
     */
    private static List<IndustryVersionInfo> getVersionInfosFromDB(String productPrefix) {
        String sql =
            "select fid, fproductnumber, fversion, fisv, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like '%s';";
        // For productPrefix "galaxy_", the condition becomes like 'galaxy_%'.
        sql = String.format(sql, productPrefix + "%");
        List<IndustryVersionInfo> versions = new ArrayList<>();
        try {
            List<IndustryVersionInfo> allVersion = DB.query(DBRoute.meta, sql, rs -> {
                // The initial capacity comes from rs.getRow() and only sizes the list; every row
                // is read by the loop.
                List<IndustryVersionInfo> vers = new ArrayList<>(rs.getRow());
                while (rs.next()) {
                    long id = rs.getLong("fid");
                    String productNumber = rs.getString("fproductnumber");
                    String version = rs.getString("fversion");
                    String upgradeTime = rs.getString("fupgradetime");
                    String isv  = rs.getString("fisv");
                    IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                    info.setId(id);
                    info.setUpgradeTime(upgradeTime);
                    vers.add(info);
                }
                return vers;
            });

            // Only the first cosmic_bos row is taken, even if several exist.
            for (IndustryVersionInfo info : allVersion) {
                // 先取cosmic_bos的版本
                if (COSMIC_BOS.equals(info.getProductNumber())) {
                    versions.add(info);
                    break;
                }
            }

            // removeAll drops every element equal to the chosen cosmic_bos entry, so it cannot win
            // the max below. For example, cosmic_bos 5.0, constellation_a 1.2.3 and
            // constellation_b 1.10 give [cosmic_bos 5.0, constellation_b 1.10], because 10 > 2 in
            // the second segment.
            allVersion.removeAll(versions);

            // 其余产品中取版本号最大的
            allVersion.stream().max(versionComparator()).ifPresent(versions::add);
        } catch (Exception e) {
            // Any failure, including a NumberFormatException thrown by the comparator on a
            // non-numeric version, is logged. Whatever was collected so far is returned, possibly
            // just the cosmic_bos entry or an empty list.
            log.error("查询发布版本信息异常...", e);
        }

        return versions;

    }

    /**
     * Evicts the version entries for a product, and the isv-specific entry when an isv is given,
     * plus both filter lists.
     */
    public static void clearCache(String productNumber, String isv) {
        // The key is built before the blank check. It is only used when productNumber is
        // non-blank, so a blank product clears nothing, not even the filter lists.
        String key = genVersionCacheKey(productNumber);

        if (StringUtils.isBlank(productNumber)) {
            return;
        }
        // With an isv, the product-only entry is removed from both caches here, and key then
        // switches to the product-plus-isv entry handled below. Without an isv, key stays the
        // product-only entry.
        if (StringUtils.isNotBlank(isv)) {
            getLocalCache().remove(new String[] {key});
            cache.remove(getRootCacheKey(), key);
            key = genVersionCacheKey(productNumber, isv);
        }
        getLocalCache().remove(new String[]{key});
        // The cosmic_bos plus constellation and plus galaxy filter lists are cleared on every call,
        // whatever the product.
        getLocalCache().remove(new String[] {genVersionCacheKey(COSMIC_BOS_CCS_PREFIX)});
        cache.remove(getRootCacheKey(), genVersionCacheKey(COSMIC_BOS_CCS_PREFIX));
        getLocalCache().remove(new String[] {genVersionCacheKey(COSMIC_BOS_GALAXY_PREFIX)});
        cache.remove(getRootCacheKey(), genVersionCacheKey(COSMIC_BOS_GALAXY_PREFIX));
        // Removes from the distributed cache whichever key the branch above left: the isv-specific
        // key, or the product-only key.
        cache.remove(getRootCacheKey(), key);
        // Also removes the root key itself, as the caption clearCache does.
        cache.remove(getRootCacheKey());
    }

    /**
     * Reads one version row for the exact product number and isv pair.
     */
    private static IndustryVersionInfo getVersionFromDB(String productNumber, String isv) {
        String sql =
            "select fid, fproductnumber, fversion, fisv, fupgradetime from t_bas_industry_version where fproductnumber = ? and fisv = ?;";
        Object[] params = {productNumber, isv};
        try {
            return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<IndustryVersionInfo>() {
                @Override
                public IndustryVersionInfo handle(ResultSet rs) throws Exception {
                    // Only the first row is read; further matches are ignored.
                    if (rs.next()) {
                        long id = rs.getLong("fid");
                        String productNumber = rs.getString("fproductnumber");
                        String version = rs.getString("fversion");
                        String upgradeTime = rs.getString("fupgradetime");
                        String isv = rs.getString("fisv");
                        IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                        info.setId(id);
                        info.setUpgradeTime(upgradeTime);
                        return info;
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
        }
        // Reached only when the query throws, so failures surface to callers as null.
        return null;
    }

    /**
     * For "Prod_A" and isv "Isv1" the key is "prod_a.isv1.cache_key".
     */
    private static String getFromLocalCache(String productNumber, String isv) {
        String key = genVersionCacheKey(productNumber, isv);
        return (String)getLocalCache().get(key);

    }

    private static String getFromCache(String productNumber, String isv) {
        String type = getRootCacheKey();
        String key = genVersionCacheKey(productNumber, isv);
        // The distributed read is wrapped by ThreadCache under "root.key", with the cache lookup
        // supplied as the loader.
        return ThreadCache.get(type + "." + key, () -> cache.get(type, key));

    }

    /**
     * Returns every version row for the product; different isvs produce separate entries.
     */
    private static List<IndustryVersionInfo> getVersionFromDB(String productNumber) {
        String sql =
            "select fid, fproductnumber, fversion, fisv, fupgradetime from t_bas_industry_version where fproductnumber = ?;";
        Object[] params = {productNumber};
        try {
            return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<List<IndustryVersionInfo>>() {
                @Override
                public List<IndustryVersionInfo> handle(ResultSet rs) throws Exception {
                    List<IndustryVersionInfo> vers = new ArrayList<>(10);
                    while (rs.next()) {
                        long id = rs.getLong("fid");
                        String productNumber = rs.getString("fproductnumber");
                        String version = rs.getString("fversion");
                        String upgradeTime = rs.getString("fupgradetime");
                        String isv = rs.getString("fisv");
                        IndustryVersionInfo info = new IndustryVersionInfo(productNumber, isv, version);
                        info.setId(id);
                        info.setUpgradeTime(upgradeTime);
                        vers.add(info);
                    }
                    return vers;
                }
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
        }
        // Reached only on a query failure. Null here tells getVersion not to cache, while an empty
        // list from a successful query is returned as is.
        return null;
    }

    /**
     * Loads every version row joined with its caption rows, and merges rows sharing an fid into
     * one entry.
     */
    private static List<IndustryVersionInfo> getCaptionInfosFromDB() {
        List<IndustryVersionInfo> versionList;
        try {
            String sql =
                "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype, b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid;";
            versionList = DB.query(DBRoute.meta, sql, rs -> {
                // A HashMap is used, so the resulting list order does not follow the database
                // order.
                Map<Long, IndustryVersionInfo> infos = new HashMap<>(16);
                List<IndustryVersionInfo> versionInfos = new ArrayList<IndustryVersionInfo>(10);
                while (rs.next()) {
                    buildVersionInfo(infos, rs);
                }
                versionInfos.addAll(infos.values());
                return versionInfos;
            });
        } catch (Exception e) {
            log.error("查询显示版本信息异常...", e);
            // A failure yields an empty list, which getCaptionInfos neither caches nor treats as a
            // hit.
            versionList = new ArrayList<IndustryVersionInfo>();
        }
        return versionList;
    }

    /**
     * Exact match on the caption table's product name. Captions that are empty, a single space, or
     * the text 'null' are excluded, and the newest upgrade time comes first.
     */
    private static List<IndustryVersionInfo> getCaptionFromDB(String productName) {
        String sql =
            "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype, b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid where b.fproductname = ? and b.fcaption not in ('', ' ', 'null') order by a.fupgradetime desc;";
        Object[] params = {productName};
        List<IndustryVersionInfo> versionList;
        try {
            versionList = DB.query(DBRoute.meta, sql, params, rs -> {
                // A LinkedHashMap keeps each fid at the position of its first row, preserving the
                // descending upgrade-time order.
                Map<Long, IndustryVersionInfo> infos = new LinkedHashMap<>(16);
                List<IndustryVersionInfo> versionInfos = new ArrayList<IndustryVersionInfo>(10);
                while (rs.next()) {
                    buildVersionInfo(infos, rs);
                }
                versionInfos.addAll(infos.values());
                return versionInfos;
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
            versionList = new ArrayList<IndustryVersionInfo>(1);

        }
        return versionList;
    }

    private static List<IndustryVersionInfo> getCaptionFromDB(String isv, String productName) {
        String sql =
            "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype, b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid where  a.fisv = ? and b.fproductname like ? and b.fcaption not in ('', ' ', 'null') order by a.fupgradetime desc;";
        // Turns "Demo" into "Demo%" so the like clause matches any caption product name that
        // starts with it.
        productName = String.format("%s%s", productName, "%");
        // Uses typed SqlParameter values, declared as VARCHAR, instead of the plain Object array
        // used by the other queries.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter("Fisv", Types.VARCHAR,isv);
        params[1] = new SqlParameter("FProductName", Types.VARCHAR,productName);
        List<IndustryVersionInfo> versionList;
        try {
            versionList = DB.query(DBRoute.meta, sql, params, rs -> {
                Map<Long, IndustryVersionInfo> infos = new LinkedHashMap<>(16);
                List<IndustryVersionInfo> versionInfos = new ArrayList<IndustryVersionInfo>(10);
                while (rs.next()) {
                    buildVersionInfo(infos, rs);
                }
                versionInfos.addAll(infos.values());
                return versionInfos;
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
            versionList = new ArrayList<IndustryVersionInfo>(1);

        }
        return versionList;
    }

    /**
     * Unlike the list queries, this one has no caption filter and no ordering, so which row comes
     * first depends on the database.
     */
    private static IndustryVersionInfo getCaptionFromDB(String productNumber, String isv, String productName) {
        String sql =
            "select a.fid, a.fisv,a.fproductnumber, a.fproductname fname,a.fversion, a.fupgradetime, a.fproducttype, b.fproductname, b.fcaption from t_bas_industry_version a join t_bas_versioncaption b on a.fid = b.fid where a.fproductnumber = ? and a.fisv = ? and b.fproductname = ?;";
        Object[] params = {productNumber, isv, productName};
        IndustryVersionInfo info;
        try {
            info = DB.query(DBRoute.meta, sql, params, rs -> {
                if (rs.next()) {
                    // Passing a null map builds a fresh entry holding just this row's caption,
                    // without merging.
                    return buildVersionInfo(null, rs);
                }
                return null;
            });
        } catch (Exception e) {
            log.error("查询产品版本信息异常...", e);
            info = null;

        }
        return info;
    }

    /**
     * 根据行,构建版本实体,如果版本实体已存在, 在该版本上追加版本描述并返回, 否则构建从数据库读取的版本。
     * 
     * @param infos, 所有的版本描述信息实体
     * @param rs, 从数据库查询出来的行信息
     */
    private static IndustryVersionInfo buildVersionInfo(Map<Long, IndustryVersionInfo> infos, ResultSet rs)
        throws SQLException {
        if (rs == null) {
            return null;
        }

        // The fid is boxed to Long because it is also the key of the merge map.
        Long id = rs.getLong("fid");
        // With a map, a second row for the same fid reuses the entry built from the first row, so
        // the version fields come from that first row only.
        IndustryVersionInfo info = infos == null ? null : infos.get(id);
        if (info == null) {
            String productNumber = rs.getString("fproductnumber");
            String version = rs.getString("fversion");
            String upgradeTime = rs.getString("fupgradetime");
            String isv = rs.getString("fisv");
            // "fname" is the alias for the version table's product name; the caption's own product
            // name is read separately below as "fproductname".
            String name = rs.getString("fname");
            info = new IndustryVersionInfo(productNumber, isv, version);
            info.setId(id);
            info.setUpgradeTime(upgradeTime);
            info.setProductName(name);
        }
        String pName = rs.getString("fproductname");
        String caption = rs.getString("fcaption");
        // Each row adds one caption. For example, two rows with fid 7 and captions "A" and "B"
        // produce a single entry holding both.
        info.getVerCaption().add(new VersionCaptionInfo(id, caption, pName));
        if (infos != null) {
            // Re-putting an existing entry is harmless; it registers the entry the first time its
            // fid appears.
            infos.put(id, info);
        }
        return info;
    }

    private static String getFromLocalCache(String productNumber) {
        String key = genVersionCacheKey(productNumber);
        return (String)getLocalCache().get(key);

    }

    /**
     * Same ThreadCache-wrapped distributed read as the two-argument overload, but with the
     * single-part key.
     */
    private static String getFromCache(String productNumber) {
        String type = getRootCacheKey();
        String key = genVersionCacheKey(productNumber);
        return ThreadCache.get(type + "." + key, () -> cache.get(type, key));
    }

    /**
     * Despite the parameter name, also used with caption keys and the filter-list keys; any string
     * goes through genVersionCacheKey.
     */
    protected static void putToLocalCache(String productNumber, String ver) {
        String key = genVersionCacheKey(productNumber);
        getLocalCache().put(key, ver);
    }

    protected static void putToLocalCache(String productNumber, String isv, String ver) {
        String key = genVersionCacheKey(productNumber, isv);
        getLocalCache().put(key, ver);
    }

    /**
     * Stores the value as a field under the account root key, so removing that root key in
     * clearCache affects it too.
     */
    protected static void putToCache(String productNumber, String ver) {
        String rootCacheKey = getRootCacheKey();
        String key = genVersionCacheKey(productNumber);
        cache.put(rootCacheKey, key, ver);
    }

    protected static void putToCache(String productNumber, String isv, String ver) {
        String rootCacheKey = getRootCacheKey();
        String key = genVersionCacheKey(productNumber, isv);
        cache.put(rootCacheKey, key, ver);
    }

    private static String getRootCacheKey() {
        // For account id "100" this gives "100_INDUSTRY_VERSION_TYPE_REGION_CACHE_KEY"; unlike the
        // field keys, it is not lowercased.
        return String.format("%s_%s_%s", CacheKeyUtil.getAcctId(), INDUSTRY_VERSION_TYPE, "CACHE_KEY");
    }

    private static String genVersionCacheKey(String key) {
        // For example, "Cosmic_BOS" becomes "cosmic_bos.cache_key". Lowercasing makes lookups
        // case-insensitive, so differently cased inputs share an entry.
        return (key + ".cache_key").toLowerCase();
    }

    /**
    * 把isv和productNumber拼接,缓存数据
    * @param key productNumber, 产品编码
    * @param isv isv
    * @return 缓存key
    */
    private static String genVersionCacheKey(String key, String isv) {
        // For example, "Prod_A" with isv "ISV1" becomes "prod_a.isv1.cache_key".
        return (key + "." + isv + ".cache_key").toLowerCase();
    }

    /**
     * obtain local cache.
     * 
     * @return local cache object.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static LocalMemoryCache getLocalCache() {
        // A new config object is built on every call. It carries a timeout of 1200 and a limit of
        // 50 items for the account's local cache in this region, and the factory receives the
        // current request's account id.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1200);
        info.setMaxItemSize(50);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
            RequestContext.getOrCreate().getAccountId(), INDUSTRY_VERSION_TYPE, info);
    }

    /**
     * 将版本按照x.y.z的格式,进行比较排序
     * 
     * @return the Comparator of the {@link IndustryVersionInfo}
     */
    private static Comparator<IndustryVersionInfo> versionComparator() {
        return (o1, o2) -> {
            String ver1 = o1.getVersion();
            String ver2 = o2.getVersion();
            int part = 3;
            return comparePartVer(ver1, ver2, part);
        };
    }

    /**
     * 比较两个版本在part部分上的大小，fullVer代表完整的版本号，例如：1.0.0，而dbVer代表数据库中存储的版本号，例如：1.0
     * 
     * @param fullVer 传入的完整版本号
     * @param dbVer 数据库中取出的版本号
     * @param part 比较的部分 1:比较大版本, 2: 比较第二位, 以此类推... 如果为0, 则代表着比较整个
     * @return : 1表示fullVer > dbVer;
     */
    protected static int comparePartVer(String fullVer, String dbVer, int part) {
        // Blank versions sort lowest: two blanks give 0, a blank dbVer gives 1, and a blank
        // fullVer gives -1.
        if (kd.bos.util.StringUtils.isBlank(dbVer) && kd.bos.util.StringUtils.isBlank(fullVer)) {
            return 0;
        } else if (kd.bos.util.StringUtils.isBlank(dbVer)) {
            return 1;
        } else if (kd.bos.util.StringUtils.isBlank(fullVer)) {
            return -1;
        }

        // Every segment must parse as an int. Text such as "1.0-beta" throws
        // NumberFormatException, which this method does not catch.
        String[] verStrs = fullVer.split("\\.");
        Integer[] intVers = new Integer[verStrs.length];
        for (int i = 0; i < verStrs.length; i++) {
            intVers[i] = Integer.parseInt(verStrs[i]);
        }

        String[] dbVerStrs = dbVer.split("\\.");
        // The comparison length is the longer of the two versions, and missing dbVer segments are
        // filled with 0, so "2.1" against "2.1.0" compares equal.
        int length = dbVerStrs.length;
        if (verStrs.length > dbVerStrs.length) {
            length = verStrs.length;
        }
        Integer[] intDbVers = new Integer[length];
        for (int i = 0; i < length; i++) {
            if (i >= dbVerStrs.length) {
                intDbVers[i] = 0;
            } else {
                intDbVers[i] = Integer.parseInt(dbVerStrs[i]);
            }
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            // A part of 0 compares every segment. With part n, indexes 0 to n-1 are compared; for
            // example, part 1 compares only the major number.
            if (part != 0 && part == i) {
                break;
            }
            // 位数不足的部分按0比较
            int fullPart = i < intVers.length ? intVers[i] : 0;
            // The first differing segment decides. For "2.1" against "2.0.9", index 1 gives 1 > 0,
            // so the result is 1.
            if (fullPart > intDbVers[i]) {
                result = 1;
                break;
            } else if (fullPart < intDbVers[i]) {
                result = -1;
                break;
            }
        }
        // Returns only -1, 0 or 1; it is 0 when every compared segment is equal.
        return result;
    }
}
