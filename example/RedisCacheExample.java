/*
 * Everything goes through the one manager named "claim", whose name becomes the system part of the
 * index. putCache files the key under company G01 and function "query". The two listing loops read
 * those index entries back, and deleteCacheByFunName clears them.
 */
import com.sinosoft.redis.client.vo.RedisCacheInfo;

import ins.framework.cache.RedisCacheManager;
import ins.framework.common.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Caches a page of two rows for company G01, browses the index, deletes the function's cache and
 * prints the remove log.
 */
public class RedisCacheExample {
    public static void main(String[] args) {
        RedisCacheManager claim = RedisCacheManager.getInstance("claim");
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[]{"P001", "Zhang San", 1200});
        rows.add(new Object[]{"P002", "Li Si", 800});
        String key = claim.generateCacheKey(new Object[]{"G01", "claim", "query", "page1"});
        claim.putCache(key, "query", new Page(0L, 2L, 20, rows), "G01");

        // getCache rebuilds the stored value as a Page, so this cast holds only for keys that were
        // written with a Page.
        Page page = (Page) claim.getCache(key);
        for (Object row : page.getResult()) {
            System.out.println("row: " + Arrays.toString((Object[]) row));
        }
        for (RedisCacheInfo info : claim.queryFunName("G01")) {
            System.out.println("function: " + info.getSysCode() + "/" + info.getFunName());
        }
        for (RedisCacheInfo info : claim.queryCacheByFunName("query", "G01")) {
            System.out.println("key: " + info.getKey());
        }
        claim.deleteCacheByFunName("query", "G01");
        // The delete puts its log at the head of the list, so index 0 is this run's entry, stored
        // as JSON.
        System.out.println("removed: " + claim.lindex("redisRemoveLog", 0));
    }
}
