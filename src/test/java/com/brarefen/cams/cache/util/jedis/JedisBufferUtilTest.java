/*
 * Runs JedisBufferUtil against a real redis-server that is started once for the class with
 * password pw. Before each test, the JedisFactory configuration is rebuilt to point at that server
 * alone. The tests check per-thread caching, replacement of a connection the server has killed,
 * that a failed first request leaves no socket open, and that initBufferPool empties the cache.
 */
package com.brarefen.cams.cache.util.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 
 * <p>类说明：JedisBufferUtil针对真实redis的测试：每线程缓存、失效替换、清理缓存。
 * 
 */
public class JedisBufferUtilTest {

    private static RedisServer node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = RedisServer.start("--requirepass", "pw");
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.stop();
    }

    @Before
    public void configure() {
        new JedisFactory(Collections.singletonMap(JedisFactory.MODULE, "127.0.0.1:" + node.port + ":pw"),
                Collections.<String, String>emptyMap());
    }

    @Test
    public void eachThreadKeepsItsOwnCheckedConnection() throws Exception {
        Jedis jedis = JedisBufferUtil.getJedisInstance();
        // A second call on the same thread returns the identical cached object.
        assertSame(jedis, JedisBufferUtil.getJedisInstance());

        AtomicReference<Jedis> other = new AtomicReference<Jedis>();
        Thread thread = new Thread(() -> {
            try {
                other.set(JedisBufferUtil.getJedisInstance());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        thread.join();
        // A connection obtained on another thread must be a different object, so the cache is held
        // per thread.
        assertNotSame(jedis, other.get());

        Jedis admin = new Jedis("127.0.0.1", node.port);
        admin.auth("pw");
        // CLIENT KILL picks the cached connection by its local port, so only that connection is
        // closed; the next request must notice the dead socket and hand back a new, working
        // connection.
        admin.clientKill("127.0.0.1:" + jedis.getClient().getSocket().getLocalPort());
        admin.close();
        Jedis replaced = JedisBufferUtil.getJedisInstance();
        assertNotSame(jedis, replaced);
        assertEquals("PONG", replaced.ping());
    }

    @Test
    public void failedFirstRequestLeavesNoConnectionOpen() throws Exception {
        // A separate server is used because this test turns it into a replica and changes its
        // password.
        RedisServer fresh = RedisServer.start("--requirepass", "pw", "--replica-serve-stale-data", "no");
        try {
            new JedisFactory(Collections.singletonMap(JedisFactory.MODULE, "127.0.0.1:" + fresh.port + ":pw"),
                    Collections.<String, String>emptyMap());
            Jedis admin = new Jedis("127.0.0.1", fresh.port);
            admin.auth("pw");
            // master断开的replica：AUTH成功，检测读取失败
            admin.slaveof("127.0.0.1", RedisServer.freePort());
            assertThrows(Exception.class, JedisBufferUtil::getJedisInstance);
            // Only the admin connection should remain; the trailing \r stops counts such as 10 or
            // 12 from matching.
            RedisServer.await(() -> admin.info("clients").contains("connected_clients:1\r"));
            // 密码已更改：AUTH失败
            admin.slaveofNoOne();
            admin.configSet("requirepass", "other");
            assertThrows(Exception.class, JedisBufferUtil::getJedisInstance);
            RedisServer.await(() -> admin.info("clients").contains("connected_clients:1\r"));
            admin.close();
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void initBufferPoolDropsCachedConnections() throws Exception {
        Jedis jedis = JedisBufferUtil.getJedisInstance();
        JedisBufferUtil.initBufferPool(JedisFactory.MODULE);
        assertNotSame(jedis, JedisBufferUtil.getJedisInstance());
    }
}
