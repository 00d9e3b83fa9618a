/*
 * Wraps a shared pool of sharded Redis clients behind the CacheService contract, plus thin
 * one-call wrappers for common string, list, set and hash commands. Each method borrows a client
 * from the static pool, runs one command and returns the client in a finally block. A connection
 * failure bumps a static counter, is logged at debug level and leaves the method's default result.
 * putCache also keeps an index in Redis: the set "sysCodeList" of subsystem codes, a set
 * "comCode.sysCode" of function names, and a set "comCode.sysCode.funName" of cache keys. The
 * query and delete methods walk that index, and getInstance hands out one manager per subsystem
 * name.
 */
package ins.framework.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sinosoft.redis.client.main.JedisPoolFactory;
import com.sinosoft.redis.client.vo.RedisCacheInfo;
import com.sinosoft.redis.client.vo.RedisRemoveLog;

import ins.framework.cache.info.CacheManagerInfo;
import ins.framework.common.Page;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

/**
 * 利用Redis进行缓存
 */
public class RedisCacheManager implements CacheService {
    /**
     * Shared by every instance; only the connection-failure branches write to it, at debug level.
     */
    private static final Logger logger = LoggerFactory.getLogger(RedisCacheManager.class);
    /**
     * Built once when the class loads and shared by every instance and thread; if the factory
     * throws here, class initialisation fails and no method of this class can run.
     */
    public static final Pool<ShardedJedis> pool = JedisPoolFactory.createJedisPool();
    /**
     * Registry used by getInstance, keyed by the name that also becomes each manager's sysCode;
     * the synchronized wrapper guards single map calls, while getInstance's own lock makes
     * check-then-put atomic.
     */
    private static Map<String, RedisCacheManager> allCacheMap = Collections.synchronizedMap(new HashMap<String, RedisCacheManager>(0));
    /**
     * Process-wide tally of JedisConnectionException catches across all instances and methods; it
     * is only ever incremented and serves the debug log message.
     */
    public static int connectExceptionCount = 0;
    /**
     * Middle segment of every index key this instance builds, so managers with different sysCodes
     * keep separate function and key sets in Redis.
     */
    private String sysCode; // 子系统

    /**
     * Public, so callers can build managers that bypass the getInstance registry; such instances
     * still share the static pool and counter.
     */
    public RedisCacheManager(String sysCode) {
        this.sysCode = sysCode;
    }

    /**
     * Joins the arguments with "." into a cache key.
     */
    @Override
    public String generateCacheKey(Object[] arguments) {
        // Example: {"C1", "S", "F"} yields "C1.S.F"; a single argument yields just its text. A
        // null element is appended as "null". With zero arguments the last-element index is -1 and
        // the array access throws ArrayIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (arguments.length - 1); i++) {
            sb.append(arguments[i]).append(".");
        }
        sb.append(arguments[arguments.length - 1]);
        return sb.toString();
    }

    /**
     * Reads a value stored by putCache and expects it to parse into a Page whose result rows are
     * JSON arrays. The returned Page keeps the stored page's start, total count and page size
     * and carries the rebuilt rows. Any exception is swallowed, and the
     * method returns whatever result held at that moment. If parsing succeeds but the cast to Page
     * fails, the caller gets the raw parsed object instead of a Page.
     */
    @Override
    public Object getCache(String key) {
        // Stays null if borrowing the client or reading the key fails, so null is what callers see
        // on a miss or a connection error.
        Object result = null;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            // Relies on putCache having written the value with WriteClassName, which embeds the
            // type name so fastjson can rebuild the stored object as its own class rather than as
            // a plain JSON object.
            result = JSON.parse(jedis.get(key));

            // rebuild the page rows from JSON arrays into Object[] rows
            Page storedPage = (Page) result;
            Object[][] arrValue = null;
            List<Object[]> list = new ArrayList<Object[]>();
            int count = 0;
            List<JSONArray> listJson = storedPage.getResult();
            if (listJson != null && listJson.size() > 0) {
                // The width of every rebuilt row is taken from the first row. Example: rows
                // [[1,"a"],[2,"b"]] give count 2 and a 2x2 array. A later row longer than the
                // first makes arrValue[t][m] throw, and the catch then returns the parsed Page
                // with its JSONArray rows.
                count = listJson.get(0).size();
            }
            // Reads the row list again, so a null result list throws here before the null check
            // below; the catch then returns the parsed Page unchanged.
            arrValue = new Object[storedPage.getResult().size()][count];
            if (listJson != null) {
                for (int t = 0; t < listJson.size(); t++) {
                    // A null row is skipped in the output list, but its slot in arrValue stays
                    // allocated and empty, so the rebuilt page can have fewer rows than the stored
                    // one.
                    if (listJson.get(t) != null) {
                        JSONArray ja = listJson.get(t);
                        for (int m = 0; m < ja.size(); m++) {
                            arrValue[t][m] = ja.get(m);
                        }
                        list.add(arrValue[t]);
                    }
                }
            }
            // Reached only when every step above succeeded; paging fields are copied across and
            // only the row list is replaced.
            result = new Page(storedPage.getStart(), storedPage.getTotalCount(), storedPage.getPageSize(), list);
        } catch (Exception e) {
            // Here and in putCache and smenbers every exception is caught, but only connection
            // failures are counted and logged; other errors vanish silently.
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                // Returns the client to the pool; skipping this would drain the shared pool, since
                // every method borrows a fresh client.
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Stores nothing at all; only the four- and five-argument overloads write to Redis and
     * maintain the index sets.
     */
    @Override
    public void putCache(String key, Object value) {
        // nothing to do
    }

    /**
     * Writes the index before the value. Example: key "k", funName "F", comCode "C1", sysCode "S"
     * adds "S" to "sysCodeList", "F" to set "C1.S", "k" to set "C1.S.F", then stores the JSON
     * under "k" with no expiry. Set adds ignore duplicates, so repeated puts are harmless. Each
     * command runs on its own, so a failure after the adds leaves "k" listed with no value.
     */
    @Override
    public void putCache(String key, String funName, Object value, String comCode) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            // Nothing in the shown code reads or removes "sysCodeList"; it only accumulates
            // subsystem codes.
            jedis.sadd("sysCodeList", sysCode);
            jedis.sadd(generateCacheKey(new String[]{comCode, sysCode}), funName);
            jedis.sadd(generateCacheKey(new String[]{comCode, sysCode, funName}), key);
            // WriteClassName is what lets getCache turn the text back into a Page; a value written
            // without it would not cast.
            jedis.set(key, JSON.toJSONString(value, SerializerFeature.WriteClassName));
        } catch (Exception e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Same index writes as the four-argument overload, but the value expires after the given
     * seconds. The index entries never expire, so an expired key stays listed under
     * "comCode.sysCode.funName" until deleteCacheByFunName clears it.
     */
    public void putCache(String key, String funName, Object value, String comCode, int seconds) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.sadd("sysCodeList", sysCode);
            jedis.sadd(generateCacheKey(new String[]{comCode, sysCode}), funName);
            jedis.sadd(generateCacheKey(new String[]{comCode, sysCode, funName}), key);
            // Redis rejects a non-positive expiry with an error reply, which the catch-all below
            // swallows without counting.
            jedis.setex(key, seconds, JSON.toJSONString(value, SerializerFeature.WriteClassName));
        } catch (Exception e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Backs every index walk in this class. A missing key yields an empty set from Redis, and any
     * failure leaves the empty HashSet, so callers can always iterate the result without a null
     * check.
     */
    public Set<String> smenbers(String key) {
        Set<String> result = new HashSet<String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.smembers(key);
        } catch (Exception e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * From here on, each method catches only JedisConnectionException; any other error, such as a
     * wrong-type reply, propagates to the caller.
     */
    @Override
    public boolean containsKey(String key) {
        // The Boolean reply is unboxed on return; a connection failure reports false, the same as
        // a missing key.
        Boolean result = false;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.exists(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Deletes exactly one key, whatever its type; index sets that list the key are left as they
     * are.
     */
    @Override
    public void remove(String keys) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.del(keys);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Returns "" on connection failure, which differs from the "none" Redis reports for a missing
     * key.
     */
    public String type(String key) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.type(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Returns 0 both when the key does not exist and when the connection fails, so callers cannot
     * tell the two apart.
     */
    public Long expire(String key, int seconds) {
        Long result = 0L;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.expire(key, seconds);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * A connection failure yields 0, which reads like an expiry due now; Redis itself answers with
     * negative values for a missing key or one without expiry.
     */
    public Long ttl(String key) {
        Long result = 0L;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.ttl(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * ShardedJedis routes the key to one shard, so the move happens only within that shard's
     * server.
     */
    public void move(String key, int dbIndex) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.move(key, dbIndex);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Stores a raw string with no index entry, so queryCacheByFunName never lists keys written
     * this way and getCache cannot read them as Page values.
     */
    public void set(String key, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.set(key, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Two empty answers are possible: "" after a connection failure, or null from Jedis when the
     * key is missing.
     */
    public String get(String key) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.get(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * The previous value returned by Redis is discarded; only the overwrite takes effect.
     */
    public void getSet(String key, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.getSet(key, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * The Redis reply is dropped, so the caller cannot learn whether the value was written or the
     * key already existed.
     */
    public void setnx(String key, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.setnx(key, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Unlike the five-argument putCache, this writes the string as given, with no JSON encoding
     * and no index entries.
     */
    public void setex(String key, int seconds, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.setex(key, seconds, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * The new counter value is dropped; a key holding non-integer text makes Redis return an error
     * that propagates as it is not a connection failure.
     */
    public void incr(String key) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.incr(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Adds the given amount; as with incr, the result is dropped and a non-integer value raises an
     * error to the caller.
     */
    public void incrBy(String key, long integer) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.incrBy(key, integer);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Subtracts one; a missing key starts from 0, so the first call leaves -1.
     */
    public void decr(String key) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.decr(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Subtracts the given amount. Example: key holding "10", decrBy(key, 3) leaves "7".
     */
    public void decrBy(String key, long integer) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.decrBy(key, integer);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Creates the key when absent, so appending "ab" to a missing key stores "ab".
     */
    public void append(String key, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.append(key, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Both ends are inclusive and negative indexes count from the end. Example: on "hello",
     * substr(key, 1, 3) returns "ell".
     */
    public String substr(String key, int start, int end) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.substr(key, start, end);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Each string in the array becomes its own element at the tail, in array order.
     */
    public void rpush(String key, String[] strings) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.rpush(key, strings);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Elements go in at the head one after another, so {"a", "b"} leaves "b" in front of "a".
     */
    public void lpush(String key, String[] strings) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.lpush(key, strings);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * The Long reply is unboxed into the primitive; on connection failure 0 is returned, the same
     * as for a missing list.
     */
    public long llen(String key) {
        long size = 0;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            size = jedis.llen(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return size;
    }

    /**
     * The end index is inclusive and -1 means the last element, so lrange(key, 0, -1) returns the
     * whole list.
     */
    public List<String> lrange(String key, long start, long end) {
        List<String> result = new ArrayList<String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.lrange(key, start, end);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Keeps only the inclusive range; ltrim(key, 0, 99) keeps the first 100 elements.
     */
    public void ltrim(String key, long start, long end) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.ltrim(key, start, end);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Returns null for an index out of range and "" on connection failure.
     */
    public String lindex(String key, long index) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.lindex(key, index);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * An index outside the list makes Redis reply with an error, which propagates to the caller.
     */
    public void lset(String key, long index, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.lset(key, index, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * count > 0 removes matches from the head, count < 0 from the tail, and 0 removes all matches.
     */
    public void lrem(String key, long count, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.lrem(key, count, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Returns null when the list is empty or missing and "" after a connection failure.
     */
    public String lpop(String key) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.lpop(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Same empty-value rules as lpop, taken from the tail instead.
     */
    public String rpop(String key) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.rpop(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Timeout 0 blocks until an element arrives, holding both the calling thread and one pooled
     * client for the whole wait. The reply holds two items: the key name, then the popped value.
     */
    public List<String> blpop(String arg) {
        List<String> result = new ArrayList<String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.blpop(0, arg);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Blocks without limit like blpop but pops from the tail.
     */
    public List<String> brpop(String arg) {
        List<String> result = new ArrayList<String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.brpop(0, arg);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Members already present are ignored by Redis, so repeated adds are harmless.
     */
    public void sadd(String key, String[] members) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.sadd(key, members);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Members not in the set are ignored; deleteCacheByFunName uses this to drop a function name
     * from its index set.
     */
    public void srem(String key, String[] members) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.srem(key, members);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Removes and returns a random member; null when the set is empty.
     */
    public String spop(String key) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.spop(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * On connection failure 0 is returned, indistinguishable from an empty or missing set.
     */
    public Long scard(String key) {
        Long result = 0L;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.scard(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Boolean reply, false on connection failure as well as for a non-member.
     */
    public Boolean sismember(String key, String member) {
        Boolean result = false;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.sismember(key, member);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Unlike spop the member stays in the set.
     */
    public String srandmember(String key) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.srandmember(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Overwrites the field when it already exists; the reply saying whether it was new is dropped.
     */
    public void hset(String key, String field, String value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.hset(key, field, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Returns null for a missing field and "" on connection failure.
     */
    public String hget(String key, String field) {
        String result = "";
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.hget(key, field);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * The reply has one slot per requested field, in request order, with null for fields that are
     * absent.
     */
    public List<String> hmget(String key, String[] fields) {
        List<String> result = new ArrayList<String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.hmget(key, fields);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Writes all map entries to the hash in one command, overwriting existing fields.
     */
    public void hmset(String key, Map<String, String> hash) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.hmset(key, hash);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * A missing field starts at 0; a field holding non-integer text makes Redis raise an error
     * that propagates.
     */
    public void hincrBy(String key, String field, long value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.hincrBy(key, field, value);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * false on connection failure as well as for a missing field.
     */
    public Boolean hexists(String key, String field) {
        Boolean result = false;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.hexists(key, field);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Missing fields are ignored; the hash key disappears once its last field is removed.
     */
    public void hdel(String key, String[] fields) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            jedis.hdel(key, fields);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Field count, 0 on connection failure.
     */
    public Long hlen(String key) {
        Long result = 0L;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.hlen(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Field names come back in no defined order.
     */
    public Set<String> hkeys(String key) {
        Set<String> result = new HashSet<String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.hkeys(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Field values come back in no defined order, so they cannot be paired with hkeys output by
     * position.
     */
    public List<String> hvals(String key) {
        List<String> result = new ArrayList<String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.hvals(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * On connection failure the empty HashMap is returned, the same as for a missing hash.
     */
    public Map<String, String> hgetAll(String key) {
        Map<String, String> result = new HashMap<String, String>();
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            result = jedis.hgetAll(key);
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return result;
    }

    /**
     * Reads the "comCode.sysCode" index set filled by putCache and wraps each function name; the
     * key field of each entry is left unset. Set order is unspecified, and a connection failure
     * yields an empty list.
     */
    public List<RedisCacheInfo> queryFunName(String comCode) {
        List<RedisCacheInfo> redisCacheInfos = new ArrayList<RedisCacheInfo>();
        String key = generateCacheKey(new Object[]{comCode, sysCode});
        Set<String> set = smenbers(key);
        RedisCacheInfo cacheInfo = null;
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
            String funName = iterator.next();
            cacheInfo = new RedisCacheInfo();
            cacheInfo.setSysCode(sysCode);
            cacheInfo.setFunName(funName);
            redisCacheInfos.add(cacheInfo);
        }
        return redisCacheInfos;
    }

    /**
     * Lists every key recorded under "comCode.sysCode.funName", including keys whose values have
     * already expired or been removed with remove, since nothing prunes that set.
     */
    public List<RedisCacheInfo> queryCacheByFunName(String funName, String comCode) {
        List<RedisCacheInfo> redisCacheInfos = new ArrayList<RedisCacheInfo>();
        String key = generateCacheKey(new Object[]{comCode, sysCode, funName});
        Set<String> set = smenbers(key);
        RedisCacheInfo cacheInfo = null;
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
            String keyTemp = iterator.next();
            cacheInfo = new RedisCacheInfo();
            cacheInfo.setSysCode(sysCode);
            cacheInfo.setFunName(funName);
            cacheInfo.setKey(keyTemp);
            redisCacheInfos.add(cacheInfo);
        }
        return redisCacheInfos;
    }

    /**
     * Iterates a Java copy of the set returned by smenbers, so the srem calls made inside
     * deleteCacheByFunName do not disturb this loop.
     */
    public void deleteFunName(String comCode) {
        String key = generateCacheKey(new Object[]{comCode, sysCode});
        Set<String> set = smenbers(key);

        for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
            String funName = iterator.next();
            deleteCacheByFunName(funName, comCode);
        }
    }

    /**
     * Order: delete each cached value, then the key-index set, then drop funName from
     * "comCode.sysCode", then log. Each step borrows its own client, so a failure partway leaves
     * the index partly cleared; "sysCodeList" is never touched.
     */
    public void deleteCacheByFunName(String funName, String comCode) {
        String funKey = generateCacheKey(new Object[]{comCode, sysCode, funName});
        Set<String> set = smenbers(funKey);
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
            String keyTemp = iterator.next();
            remove(keyTemp);
        }
        remove(funKey);
        String sysKey = generateCacheKey(new Object[]{comCode, sysCode});
        srem(sysKey, new String[]{funName});

        // Audit entry recording which function cache was cleared and when; it is pushed to the
        // head, so the newest entry comes first.
        RedisRemoveLog removeLog = new RedisRemoveLog();
        removeLog.setComCode(comCode);
        removeLog.setSysCode(sysCode);
        removeLog.setFunName(funName);
        removeLog.setRemoveDate(Calendar.getInstance().getTime());
        // Nothing in this class trims the "redisRemoveLog" list, so it grows with every deletion.
        lpush("redisRemoveLog", new String[]{JSON.toJSONString(removeLog, SerializerFeature.WriteClassName)});
    }

    /**
     * The class-level lock makes the lookup and insert atomic, so concurrent callers with the same
     * name get the same instance; the name becomes that instance's sysCode.
     */
    public static synchronized RedisCacheManager getInstance(String cacheManagerName) {
        if (allCacheMap.containsKey(cacheManagerName)) {
            return allCacheMap.get(cacheManagerName);
        }
        RedisCacheManager redisCacheManager = new RedisCacheManager(cacheManagerName);
        allCacheMap.put(cacheManagerName, redisCacheManager);
        return redisCacheManager;
    }

    /**
     * Returns null rather than an empty array, so callers must check before iterating.
     */
    @Override
    public String[] getAllCacheManagerName() {
        return null;
    }

    /**
     * No Redis command is issued here and no stored key is touched: a client is only borrowed
     * from the pool and handed back.
     */
    @Override
    public void clearAllCacheManager() {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
    }

    /**
     * Leaves Redis untouched; deleteFunName and deleteCacheByFunName are the methods here that
     * actually remove entries.
     */
    @Override
    public void clearCacheManager(String cacheManagerName) {
        // nothing to do
    }

    /**
     * Ignores its arguments and removes nothing.
     */
    @Override
    public void clearCache(Object... arguments) {
        // nothing to do
    }

    /**
     * Always false, without querying Redis.
     */
    @Override
    public boolean containsValue(String value) {
        return false;
    }

    /**
     * Counts shards in the pool's configuration, not stored keys. Example: a pool over two Redis
     * servers returns 2 however many keys exist; 0 after a connection failure.
     */
    @Override
    public int size() {
        int size = 0;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            size = jedis.getAllShards().size();
        } catch (JedisConnectionException e) {
            if (e instanceof JedisConnectionException) {
                connectExceptionCount++;
                logger.debug(new StringBuilder().append("So far, the system has appeared ").append(connectExceptionCount).append(" times JedisConnectionException.").toString());
            }
        } finally {
            if (jedis != null) {
                jedis.close();
                jedis = null;
            }
        }
        return size;
    }

    /**
     * Returns null rather than the stored keys; queryCacheByFunName is the way to list keys.
     */
    @Override
    public Object[] getKeys() {
        return null;
    }

    /**
     * Returns null for every name, including names registered through getInstance.
     */
    @Override
    public CacheManagerInfo getCacheManagerInfo(String cacheManagerName) {
        return null;
    }
}
