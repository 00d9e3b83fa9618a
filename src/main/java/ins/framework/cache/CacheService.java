/*
 * Operations that a cache manager offers, all keyed by string: storing and reading values,
 * checking and removing keys, and clearing caches by manager.
 */
package ins.framework.cache;

import ins.framework.cache.info.CacheManagerInfo;

/**
 * 缓存服务
 */
public interface CacheService {
    /**
     * RedisCacheManager joins the parts with dots in order, so {"G01","claim","query"} gives
     * "G01.claim.query".
     */
    String generateCacheKey(Object[] arguments);

    Object getCache(String key);

    void putCache(String key, Object value);

    void putCache(String key, String funName, Object value, String comCode);

    boolean containsKey(String key);

    void remove(String keys);

    String[] getAllCacheManagerName();

    void clearAllCacheManager();

    void clearCacheManager(String cacheManagerName);

    void clearCache(Object... arguments);

    boolean containsValue(String value);

    int size();

    Object[] getKeys();

    CacheManagerInfo getCacheManagerInfo(String cacheManagerName);
}
