package ins.framework.cache.info;

/**
 * What getCacheManagerInfo answers about a cache manager. RedisCacheManager answers null, so the
 * class holds nothing yet.
 */
public class CacheManagerInfo {
}
