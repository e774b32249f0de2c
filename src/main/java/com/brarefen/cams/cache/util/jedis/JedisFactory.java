/*
 * Builds Redis connections for named types from configuration passed to the constructor, keeping
 * all state in static maps shared by every caller. The constructor parses "host:port:password"
 * lists into jedisRawPool and resets JedisBufferUtil's per-thread cache for each type. It then
 * creates a JedisSentinelPool for each type marked as sentinel, and probes every node of the other
 * types, keeping the reachable ones in jedisAvaiablePool. getJedisInstance either connects to the
 * sentinel's current master or picks a random reachable node and authenticates. Constructing again
 * replaces the configuration for every caller.
 */
package com.brarefen.cams.cache.util.jedis;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSentinelPool;

/**
 * 
 * <p>类说明：jedis初始化工厂，如果存在Sentinel,那么进行Sentinel创建，否则实现Jedis的列表模拟初始化工厂操作。
 * 
 */
public final class JedisFactory {
    private static Logger              logger              = LoggerFactory.getLogger(JedisFactory.class);

    /**
     * Read only as a connectivity probe; its stored value is never used.
     */
    public static final String         CHANNEL             = "CAMS"; // 用于测试redis联通性的key
    /**
     * The type name that JedisBufferUtil.getJedisInstance() requests.
     */
    public static final String         MODULE              = "cache";


    // 存储jedis 配置，用于实际创建jedis
    private static Map<String, List<JedisInfo>> jedisRawPool        = new ConcurrentHashMap<String, List<JedisInfo>>();
    // 存储可用jedis信息,用于实现jedis列表模拟
    private static Map<String, List<JedisInfo>> jedisAvaiablePool = new ConcurrentHashMap<String, List<JedisInfo>>();
    // key为jedis 的名称,值为JedisSentinelPool
    private static Map<String, JedisSentinelPool> jedisSentinelPoolMap = new ConcurrentHashMap<String, JedisSentinelPool>();
    // 存储jedisType 与sentinel master信息
    private static Map<String, String>  jedisMasterMap   = new ConcurrentHashMap<String, String>();


    /**
     * The order is required: initSentinelMode reads node addresses from jedisRawPool, and the
     * availability check skips types that already have a sentinel pool.
     */
    public JedisFactory(Map<String, String> jedisInfo, Map<String, String> sentinelMode) {
        initJedisInfo(jedisInfo);
        initSentinelMode(sentinelMode);
        // 检测jedis可用性，如果不可用，则不再添加入pool
        checkAndUpdateJedisInfo();
    }

    private static void checkAndUpdateJedisInfo() {
        for (String key : jedisRawPool.keySet()) {
            // Sentinel types get no entry in jedisAvaiablePool, because their connections come
            // from the current master.
            if (jedisSentinelPoolMap.containsKey(key)) {
                continue;// 如果是sentinel模式， 不进行
            }
            List<JedisInfo> jedisList = new ArrayList<JedisInfo>();
            for (JedisInfo jedisInfo : jedisRawPool.get(key)) {
                if (isJedisAvaiable(jedisInfo)) {
                    jedisList.add(jedisInfo);
                }
            }

            // The list can be empty if no node answered, which getJedisInstance later fails on.
            jedisAvaiablePool.put(key, jedisList);
        }
    }

    /**
     * 检测redis是否可用.
     * 
     * @param jedisInfo
     */
    private static boolean isJedisAvaiable(JedisInfo jedisInfo) {
        // Each attempt opens and closes its own connection. With 50 ms pauses, a dead node costs
        // at least 500 ms plus connection timeouts before it is dropped.
        int count = 10;// jedis无法建立连接的情况下重复尝试连接次数
        while (count > 0) {
            count--;
            Jedis jedis = null;
            try {
                jedis = new Jedis(jedisInfo.getHost(), jedisInfo.getPort());
                jedis.auth(jedisInfo.getPassword());
                jedis.get(JedisFactory.CHANNEL);// 测试redis联通性
                return true;// redis 可用
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
                // 休眠
                try {
                    TimeUnit.MILLISECONDS.sleep(50);
                } catch (Exception e1) {
                    // ignore
                }
                logger.info("retry check jedis avaiable ....");
            } finally {
                if (jedis != null) {
                    jedis.disconnect();
                }
            }
        }

        if (logger.isErrorEnabled()) {
            logger.error(jedisInfo.toString() + " IS UNVALIABLE !!");
        }
        return false;
    }

    private void initSentinelMode(Map<String, String> args) {
        // Old pools are destroyed before the map is cleared, so re-construction does not leave
        // their sentinel connections open.
        for (JedisSentinelPool jedisSentinelPool : jedisSentinelPoolMap.values()) {
            jedisSentinelPool.destroy();
        }
        jedisSentinelPoolMap.clear();
        for (String jedisType : args.keySet()) {

            // The value has the form "true,masterName". For example, "true,mymaster" gives a
            // sentinel pool for master "mymaster". Any first element that Boolean.parseBoolean
            // does not read as true means direct mode, and the master name is not read.
            String[] sentinelModeInfo = args.get(jedisType).split(",");
            if (Boolean.parseBoolean(sentinelModeInfo[0])) {// redis 使用sentinel模式
                Set<String> sentinelSet = new HashSet<String>();
                for (JedisInfo jedisInfo : jedisRawPool.get(jedisType)) {
                    sentinelSet.add(jedisInfo.getHost() + ":" + jedisInfo.getPort());
                }
                String masterName = sentinelModeInfo[1];
                JedisSentinelPool jedisSentinelPool = new JedisSentinelPool(masterName, sentinelSet);
                jedisSentinelPoolMap.put(jedisType, jedisSentinelPool);
                // 存储master信息
                HostAndPort master = jedisSentinelPool.getCurrentHostMaster();
                // The recorded master lets getJedisInstance detect a failover.
                jedisMasterMap.put(jedisType, master.getHost() + ":" + master.getPort());
            }
        }
    }

    /**
     * 初始化jedis链接。
     * 
     * @param args key = jedistype ,值：jedis1:6379:密码,jedis2:6379:密码
     */
    private void initJedisInfo(Map<String, String> args) {
        // Only the raw pool is cleared here; jedisAvaiablePool entries are overwritten later, and
        // only for non-sentinel types.
        jedisRawPool.clear();
        for (String jedisType : args.keySet()) {

            String jedisInfo = args.get(jedisType);// jedis ip:port:密码

            jedisRawPool.put(jedisType, parseJedisInfoString(jedisInfo));

            // A changed configuration must not keep serving connections cached under the previous
            // one.
            JedisBufferUtil.initBufferPool(jedisType);

        }

    }

    /**
     * 解析jedis配置信息
     * 
     * @param jedisInfoString
     */
    private List<JedisInfo> parseJedisInfoString(String jedisInfoString) {
        List<JedisInfo> jedisInfoList = new ArrayList<JedisInfo>();

        Iterable<String> jedisNodes = Splitter.on(',').omitEmptyStrings().split(jedisInfoString);// 多个jedis配置节点
        for (String jedisInfo : jedisNodes) {
            Iterable<String> attrs = Splitter.on(':').omitEmptyStrings().split(jedisInfo);
            List<String> jedisNode = new ArrayList<String>();
            for (String attr : attrs) {
                jedisNode.add(attr);
            }
            // jedisNode.get(0)为ip,jedisNode.get(1)为端口,jedisNode.get(2)为密码
            jedisInfoList.add(new JedisInfo(jedisNode.get(0), Integer.parseInt(jedisNode.get(1)), jedisNode.get(2)));
        }

        return jedisInfoList;
    }

    /**
     * 获取指定类型jedis的一个实例
     * 
     * @param jedisType jedis 类型
     */
    public static Jedis getJedisInstance(String jedisType) {
        Jedis jedis = null;
        if (jedisSentinelPoolMap.containsKey(jedisType)) {
            HostAndPort jedisMaster = jedisSentinelPoolMap.get(jedisType).getCurrentHostMaster();
            String curr_jedisMaster = jedisMaster.getHost() + ":" + jedisMaster.getPort();
            // When sentinel has moved the master, every thread's cached connection for this type
            // is cleared so that none keeps talking to the old master.
            if (!curr_jedisMaster.equals(jedisMasterMap.get(jedisType))) {// 更换master，则清理现有连接池节点
                JedisBufferUtil.initBufferPool(jedisType);
                jedisMasterMap.put(jedisType, curr_jedisMaster);
            }
            // The sentinel pool only tracks the master. The connection is created directly and no
            // password is sent.
            jedis = new Jedis(jedisMaster.getHost(), jedisMaster.getPort());
        } else {
            // The empty case is only logged. get(0) below then throws, and JedisBufferUtil catches
            // this and returns null. An unknown type gives a null list and fails the same way.
            if (jedisAvaiablePool.get(jedisType).isEmpty()) {
                logger.error("get jedis error,jedis name is :" + jedisType);
            }
            // 随机选择一个节点
            List<JedisInfo> jedisList = jedisAvaiablePool.get(jedisType);
            // Math.random() is in [0,1), so the index lies in 0..size-1; for example, size 3 with
            // random 0.72 gives index 2.
            int randomIndex = (int) (jedisList.size() * Math.random());
            JedisInfo jedisInfo =  jedisList.get(randomIndex);

            jedis = new Jedis(jedisInfo.getHost(), jedisInfo.getPort());
            if (jedis != null) {
                try {
                    jedis.auth(jedisInfo.getPassword());
                } catch (RuntimeException e) {
                    // Closes the connection on a failed AUTH before rethrowing, so the caller's
                    // retry does not leak it.
                    jedis.disconnect();
                    throw e;
                }
            }
        }
        return jedis;

    }
}
