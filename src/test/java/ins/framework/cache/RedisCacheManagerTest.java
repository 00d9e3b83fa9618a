/*
 * Each test drives the "claim" manager, or a second one, and then reads Redis back through that
 * manager's own pass-through commands. The tests cover the index sets that putCache builds, what
 * the delete calls remove and log, plain string, list, set and hash commands, and the fallback
 * when Redis stalls. All tests share one database, so cleanUp deletes every key they touch before
 * each test, and test order does not matter.
 */
package ins.framework.cache;

import com.alibaba.fastjson.JSON;
import com.sinosoft.redis.client.vo.RedisCacheInfo;
import com.sinosoft.redis.client.vo.RedisRemoveLog;

import ins.framework.common.Page;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each job of the cache against the Redis on localhost:6379 that redis.properties names.
 */
public class RedisCacheManagerTest {
    private RedisCacheManager claim = RedisCacheManager.getInstance("claim");

    @Before
    public void cleanUp() {
        // Covers every key or set that any test writes, including the index sets and the remove
        // log, so counts such as llen start from zero.
        for (String key : new String[]{"t.page", "t.ttl", "G01.claim", "G01.claim.query", "G01.claim.list",
                "redisRemoveLog", "t.k", "t.s", "t.l", "t.set", "t.h"}) {
            claim.remove(key);
        }
    }

    private Page twoRows() {
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[]{"P001", 1200});
        rows.add(new Object[]{"P002", 800});
        // Start, total and page size differ (40, 95, 10), so pageRoundTrip can tell each field
        // apart after the round trip.
        return new Page(40L, 95L, 10, rows);
    }

    @Test
    public void managersByName() {
        assertSame(claim, RedisCacheManager.getInstance("claim"));
        RedisCacheManager policy = RedisCacheManager.getInstance("policy");
        // A second manager name must land in the same shared index sets as "claim", so "claim" can
        // see it.
        policy.putCache("t.page", "query", twoRows(), "G01");
        assertTrue(claim.sismember("sysCodeList", "policy"));
        assertTrue(claim.sismember("G01.policy", "query"));
        policy.deleteFunName("G01");
        // each call hands its connection back for the next one to reuse
        assertEquals(1, RedisCacheManager.pool.getNumIdle());
    }

    @Test
    public void pageRoundTrip() {
        // One putCache writes three index levels: the manager name into "sysCodeList", the
        // function into "G01.claim" and the key into "G01.claim.query".
        claim.putCache("t.page", "query", twoRows(), "G01");
        assertTrue(claim.sismember("sysCodeList", "claim"));
        assertTrue(claim.sismember("G01.claim", "query"));
        assertTrue(claim.sismember("G01.claim.query", "t.page"));
        Page page = (Page) claim.getCache("t.page");
        assertEquals(40L, page.getStart());
        assertEquals(95L, page.getTotalCount());
        assertEquals(10, page.getPageSize());
        List rows = page.getResult();
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{"P002", 800}, (Object[]) rows.get(1));
        // -1 means the key exists with no expiry, so this form of putCache sets no timeout.
        assertEquals(-1L, (long) claim.ttl("t.page"));
        assertNull(claim.getCache("t.missing"));
    }

    @Test
    public void pageWithExpiry() {
        // The trailing 100 is an expiry in seconds. ttl counts down from it, which is why the test
        // checks the range 1..100 and not an exact value.
        claim.putCache("t.ttl", "query", twoRows(), "G01", 100);
        long ttl = claim.ttl("t.ttl");
        assertTrue(ttl > 0 && ttl <= 100);
        assertEquals(2, ((Page) claim.getCache("t.ttl")).getResult().size());
    }

    @Test
    public void browsingAndDeleting() {
        claim.putCache("t.page", "query", twoRows(), "G01");
        claim.putCache("t.ttl", "list", twoRows(), "G01");
        List<String> funNames = new ArrayList<String>();
        for (RedisCacheInfo info : claim.queryFunName("G01")) {
            funNames.add(info.getFunName());
        }
        // queryFunName reads a Redis set, whose order is not fixed, so the names are sorted before
        // comparing.
        Collections.sort(funNames);
        assertEquals(Arrays.asList("list", "query"), funNames);
        List<RedisCacheInfo> keys = claim.queryCacheByFunName("query", "G01");
        assertEquals(1, keys.size());
        assertEquals("t.page", keys.get(0).getKey());

        // Removes the listed cache key and the function's key set, drops "query" from "G01.claim"
        // and logs the removal. "list" stays.
        claim.deleteCacheByFunName("query", "G01");
        assertFalse(claim.containsKey("t.page"));
        assertFalse(claim.containsKey("G01.claim.query"));
        assertEquals(Collections.singleton("list"), claim.smenbers("G01.claim"));
        // The cast works only if the stored JSON names its class, because fastjson's JSON.parse
        // otherwise yields a JSONObject.
        RedisRemoveLog log = (RedisRemoveLog) JSON.parse(claim.lindex("redisRemoveLog", 0));
        assertEquals("G01", log.getComCode());
        assertEquals("claim", log.getSysCode());
        assertEquals("query", log.getFunName());

        // Deletes every remaining G01 function and logs each one. The earlier entry plus one for
        // "list" makes the count 2.
        claim.deleteFunName("G01");
        assertFalse(claim.containsKey("t.ttl"));
        assertEquals(0L, (long) claim.scard("G01.claim"));
        assertEquals(2L, claim.llen("redisRemoveLog"));
    }

    @Test
    public void keyCommands() {
        assertEquals("G01.claim.query", claim.generateCacheKey(new Object[]{"G01", "claim", "query"}));
        claim.set("t.k", "v");
        assertTrue(claim.containsKey("t.k"));
        assertEquals("string", claim.type("t.k"));
        assertEquals(1L, (long) claim.expire("t.k", 50));
        assertTrue(claim.ttl("t.k") > 0);
        // MOVE transfers the key to database 1, so it disappears from the manager's database. A
        // direct client selects database 1 to check it and delete it, because cleanUp only reaches
        // the manager's database.
        claim.move("t.k", 1);
        assertFalse(claim.containsKey("t.k"));
        Jedis direct = new Jedis("localhost", 6379);
        direct.select(1);
        assertEquals("v", direct.get("t.k"));
        direct.del("t.k");
        direct.close();
        claim.set("t.k", "v");
        claim.remove("t.k");
        assertEquals("none", claim.type("t.k"));
    }

    @Test
    public void stringCommands() {
        claim.set("t.s", "ab");
        claim.append("t.s", "cdef");
        // "ab" plus "cdef" is "abcdef". substr's end index is inclusive, so 0..2 gives "abc".
        assertEquals("abc", claim.substr("t.s", 0, 2));
        claim.getSet("t.s", "x");
        // setnx writes only when the key is absent, so "y" is ignored and the "x" from getSet
        // stays.
        claim.setnx("t.s", "y");
        assertEquals("x", claim.get("t.s"));
        claim.setex("t.s", 100, "5");
        assertTrue(claim.ttl("t.s") > 0);
        claim.incr("t.s");
        claim.incrBy("t.s", 10);
        claim.decr("t.s");
        claim.decrBy("t.s", 3);
        // Starting from "5": incr gives 6, incrBy 10 gives 16, decr gives 15 and decrBy 3 gives
        // 12.
        assertEquals("12", claim.get("t.s"));
        assertNull(claim.get("t.missing"));
    }

    @Test
    public void listCommands() {
        claim.rpush("t.l", new String[]{"b", "c", "d", "c"});
        claim.lpush("t.l", new String[]{"a"});
        assertEquals(5L, claim.llen("t.l"));
        // A count of 0 removes every "c", which turns [a,b,c,d,c] into [a,b,d].
        claim.lrem("t.l", 0, "c");
        claim.lset("t.l", 1, "B");
        assertEquals(Arrays.asList("a", "B", "d"), claim.lrange("t.l", 0, -1));
        claim.rpush("t.l", new String[]{"e"});
        // After rpush "e" the list is [a,B,d,e]. Trimming from index 1 keeps [B,d,e], so index 1
        // is "d".
        claim.ltrim("t.l", 1, -1);
        assertEquals("d", claim.lindex("t.l", 1));
        assertEquals("B", claim.lpop("t.l"));
        assertEquals("e", claim.rpop("t.l"));
        try {
            // Index 10 is past the end of the list. Redis answers with an error, and the manager
            // must pass it on as JedisDataException.
            claim.lset("t.l", 10, "x");
            fail("lset outside the list must reach the caller");
        } catch (JedisDataException expected) {
        }
    }

    @Test
    public void blockingPops() {
        claim.rpush("t.l", new String[]{"first", "second"});
        // Blocking pops return the key and then the value. Items are already present, so they
        // return at once.
        assertEquals(Arrays.asList("t.l", "first"), claim.blpop("t.l"));
        assertEquals(Arrays.asList("t.l", "second"), claim.brpop("t.l"));
    }

    @Test
    public void setCommands() {
        claim.sadd("t.set", new String[]{"a", "b", "c", "a"});
        assertEquals(3L, (long) claim.scard("t.set"));
        claim.srem("t.set", new String[]{"c"});
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), claim.smenbers("t.set"));
        // srandmember returns a member without removing it. spop below removes one, which drops
        // the size from 2 to 1.
        assertTrue(claim.sismember("t.set", claim.srandmember("t.set")));
        String popped = claim.spop("t.set");
        assertFalse(claim.sismember("t.set", popped));
        assertEquals(1L, (long) claim.scard("t.set"));
    }

    @Test
    public void hashCommands() {
        claim.hset("t.h", "a", "1");
        Map<String, String> more = new HashMap<String, String>();
        more.put("b", "2");
        more.put("c", "3");
        claim.hmset("t.h", more);
        claim.hincrBy("t.h", "a", 4);
        assertEquals("5", claim.hget("t.h", "a"));
        // hmget keeps positions and puts null where a field such as "z" is missing.
        assertEquals(Arrays.asList("5", null), claim.hmget("t.h", new String[]{"a", "z"}));
        claim.hdel("t.h", new String[]{"c"});
        assertFalse(claim.hexists("t.h", "c"));
        assertEquals(2L, (long) claim.hlen("t.h"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), claim.hkeys("t.h"));
        assertEquals(2, claim.hvals("t.h").size());
        assertEquals("2", claim.hgetAll("t.h").get("b"));
    }

    @Test
    public void managerWide() {
        // size() is expected to be 1 here. clearAllCacheManager must leave Redis data alone, as
        // the still-readable "t.k" shows.
        assertEquals(1, claim.size());
        claim.set("t.k", "v");
        claim.clearAllCacheManager();
        assertEquals("v", claim.get("t.k"));
    }

    @Test
    public void redisThatDoesNotAnswer() throws Exception {
        int before = RedisCacheManager.connectExceptionCount;
        claim.set("t.k", "v");
        // The pause must come from a separate connection, so the test sends an inline command over
        // a raw socket. Reading one byte of the reply waits until the pause is in force.
        Socket admin = new Socket("localhost", 6379);
        OutputStream out = admin.getOutputStream();
        // Redis holds client commands for 3000 ms, and the test relies on the client timeout being
        // shorter than that.
        out.write("CLIENT PAUSE 3000\r\n".getBytes("UTF-8"));
        out.flush();
        admin.getInputStream().read();
        admin.close();
        // A timed-out read comes back as "" and not as an exception, and it adds exactly one to
        // connectExceptionCount.
        assertEquals("", claim.get("t.k"));
        assertEquals(before + 1, RedisCacheManager.connectExceptionCount);
        // the timed-out connection, with the late reply "v" still on it, is not reused
        assertNull(claim.get("t.missing"));
    }
}
