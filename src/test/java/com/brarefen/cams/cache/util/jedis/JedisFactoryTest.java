/*
 * Drives JedisFactory.getJedisInstance against two password-protected redis-server nodes shared by
 * the class, reconfiguring the module before each test. Node entries are comma-separated
 * host:port:password strings. The tests show four things: only entries that answer with the given
 * password survive configuration, each call picks a live node at random, having none fails in both
 * the factory and JedisBufferUtil, and sentinel mode follows the master across a failover.
 */
package com.brarefen.cams.cache.util.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 
 * <p>类说明：JedisFactory针对真实redis的测试：节点检测、随机选取、无可用节点、sentinel切换。
 * 
 */
public class JedisFactoryTest {

    private static RedisServer nodeA;
    private static RedisServer nodeB;

    @BeforeClass
    public static void startNodes() throws Exception {
        nodeA = RedisServer.start("--requirepass", "pw");
        nodeB = RedisServer.start("--requirepass", "pw");
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        nodeA.stop();
        nodeB.stop();
    }

    private static void configure(String nodes) {
        new JedisFactory(Collections.singletonMap(JedisFactory.MODULE, nodes), Collections.<String, String>emptyMap());
    }

    @Test
    public void configurationKeepsOnlyNodesThatAnswer() throws Exception {
        // Four entries: nodeA, an empty one, a port with no server, and nodeB with a wrong
        // password; only nodeA answers, so twenty draws must all land on it.
        configure("127.0.0.1:" + nodeA.port + ":pw,,127.0.0.1:" + RedisServer.freePort() + ":pw,127.0.0.1:" + nodeB.port
                + ":wrong");
        for (int i = 0; i < 20; i++) {
            Jedis jedis = JedisFactory.getJedisInstance(JedisFactory.MODULE);
            assertEquals(nodeA.port, jedis.getClient().getPort());
            jedis.disconnect();
        }
    }

    @Test
    public void plainTypeConnectsWithAuthToRandomLiveNode() {
        configure("127.0.0.1:" + nodeA.port + ":pw,127.0.0.1:" + nodeB.port + ":pw");
        Set<Integer> ports = new HashSet<Integer>();
        for (int i = 0; i < 40; i++) {
            Jedis jedis = JedisFactory.getJedisInstance(JedisFactory.MODULE);
            assertEquals("PONG", jedis.ping());
            ports.add(jedis.getClient().getPort());
            jedis.disconnect();
        }
        // Forty draws across two live nodes must reach both ports, showing the pick is not fixed
        // to one entry.
        assertEquals(new HashSet<Integer>(Arrays.asList(nodeA.port, nodeB.port)), ports);
    }

    @Test
    public void noLiveNodeFails() throws Exception {
        configure("127.0.0.1:" + nodeA.port + ":wrong");
        assertThrows(RuntimeException.class, () -> JedisFactory.getJedisInstance(JedisFactory.MODULE));
        // Through the buffer, the same failure surfaces with the message get jedis error.
        Exception e = assertThrows(Exception.class, JedisBufferUtil::getJedisInstance);
        assertEquals("get jedis error", e.getMessage());
    }

    @Test
    public void sentinelTypeFollowsMasterAcrossFailover() throws Exception {
        RedisServer master = RedisServer.start();
        RedisServer replica = RedisServer.start("--replicaof", "127.0.0.1", String.valueOf(master.port));
        RedisServer sentinel = null;
        try {
            Jedis replicaAdmin = new Jedis("127.0.0.1", replica.port);
            RedisServer.await(() -> replicaAdmin.info("replication").contains("master_link_status:up"));
            replicaAdmin.close();
            sentinel = RedisServer.sentinel("m", master.port);
            Jedis sentinelAdmin = new Jedis("127.0.0.1", sentinel.port);
            // Failover needs the sentinel to know the replica in a healthy state, so the test
            // waits until the replica is listed with flags exactly slave.
            RedisServer.await(() -> "slave".equals(sentinelAdmin.sentinelSlaves("m").get(0).get("flags")));

            Map<String, String> nodes = new HashMap<String, String>();
            nodes.put(JedisFactory.MODULE, "127.0.0.1:" + sentinel.port + ":unused");
            Map<String, String> sentinelModes = new HashMap<String, String>();
            // The value is the flag true followed by the master name, the same form Example
            // builds.
            sentinelModes.put(JedisFactory.MODULE, "true,m");
            new JedisFactory(nodes, sentinelModes);
            Jedis cached = JedisBufferUtil.getJedisInstance();
            assertEquals(master.port, cached.getClient().getPort());
            // 缓存的连接若被保留，会重连到旧master
            cached.disconnect();

            // Failover is retried until the sentinel accepts it. After that, the factory must hand
            // out the promoted replica, and the write proves it now acts as master.
            RedisServer.await(() -> "OK".equals(sentinelAdmin.sentinelFailover("m")));
            RedisServer.await(() -> JedisFactory.getJedisInstance(JedisFactory.MODULE).getClient().getPort() == replica.port);
            assertEquals("OK", JedisFactory.getJedisInstance(JedisFactory.MODULE).set("k", "v"));
            // The buffer must not reuse the disconnected cached connection but must yield one to
            // the new master.
            assertEquals(replica.port, JedisBufferUtil.getJedisInstance().getClient().getPort());
            sentinelAdmin.close();
        } finally {
            if (sentinel != null) {
                sentinel.stop();
            }
            replica.stop();
            master.stop();
        }
    }
}
