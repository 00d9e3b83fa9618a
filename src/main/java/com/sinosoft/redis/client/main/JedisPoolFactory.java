/*
 * Reads the shard list on every call and returns a new sharded pool over those shards with default
 * pool settings, so each call builds a separate pool.
 */
package com.sinosoft.redis.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.util.Pool;

/**
 * Builds the sharded pool from the settings file "redis.properties" on the classpath. Its
 * "redis.shards" lists the shards as host:port, separated by commas.
 */
public class JedisPoolFactory {
    public static Pool<ShardedJedis> createJedisPool() {
        Properties settings = new Properties();
        // The class loader looks the file up from the classpath root, so it must sit beside the
        // compiled classes or inside the jar.
        InputStream in = JedisPoolFactory.class.getClassLoader().getResourceAsStream("redis.properties");
        try {
            settings.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("redis.properties cannot be read", e);
        }
        List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
        // Entries are trimmed, so "a:6379, b:6380" gives two shards. An entry without ":port"
        // throws ArrayIndexOutOfBoundsException, and a missing "redis.shards" throws
        // NullPointerException.
        for (String shard : settings.getProperty("redis.shards").split(",")) {
            String[] hostPort = shard.trim().split(":");
            shards.add(new JedisShardInfo(hostPort[0], Integer.parseInt(hostPort[1])));
        }
        return new ShardedJedisPool(new JedisPoolConfig(), shards);
    }
}
