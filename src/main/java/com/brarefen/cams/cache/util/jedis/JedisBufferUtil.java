/*
 * Keeps one Jedis connection per configured name per thread, in a two-level concurrent map keyed
 * first by name and then by thread id. Callers go through getJedisInstance(), which makes up to
 * ten tries for the MODULE name. Each try either reuses the thread's cached connection,
 * reconnecting and probing it, or asks JedisFactory for a new one and caches it once a probe
 * succeeds. initBufferPool must have run for a name before any lookup. Without it the inner map is
 * null, every try fails, and the call ends in the generic exception.
 */
package com.brarefen.cams.cache.util.jedis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 
 * <p>类说明：缓存jedis操作句柄，类似与连接池。
 * 
 */
public class JedisBufferUtil {

    private static Logger               log              = LoggerFactory.getLogger(JedisBufferUtil.class);

    // 第一级map为jedis 的名称,第二级map为线程id到Jedis的映射,会为每个线程构造jedis,并缓存住
    private static Map<String, Map<Long, Jedis>> jedisBufferPool  = new ConcurrentHashMap<String, Map<Long, Jedis>>();

    private JedisBufferUtil() {
    }

    /**
     * 用于初始化缓存池
     */
    public static void initBufferPool(String jedisType) {

        // Re-initialising a known name empties its existing per-thread map, so every thread builds
        // a fresh connection on its next request.
        if (jedisBufferPool.containsKey(jedisType)) {
            jedisBufferPool.get(jedisType).clear();
        } else {
            Map<Long, Jedis> jedisMap = new ConcurrentHashMap<Long, Jedis>();

            jedisBufferPool.put(jedisType, jedisMap);
        }

    }

    public static Jedis getJedisInstance() throws Exception {
        return getJedisInstanceAutoCheck(JedisFactory.MODULE);
    }

    /**
     * 自动检测jedis是否可用,不可用则重试获取.
     * 
     * @param jedisName
     * @throws Exception
     */
    private static Jedis getJedisInstanceAutoCheck(String jedisName) throws Exception {
        Jedis jedis = null;
        // A null result from getJedisInstance(String) retries at once; only a thrown exception,
        // such as an uninitialised name, sleeps 50 ms first.
        int count = 10;// jedis无法建立连接的情况下重复尝试连接次数
        while (jedis == null && count > 0) {
            count--;
            try {
                jedis = getJedisInstance(jedisName);
            } catch (Exception e) {
                // 休眠
                try {
                    TimeUnit.MILLISECONDS.sleep(50);
                } catch (InterruptedException e1) {
                    log.error(e1.getMessage());
                }
                log.info("retry check jedis avaiable ....");
            }
        }
        // All ten tries failed.
        if (jedis == null) {
            log.error("getJedisInstanceAutoCheck get jedis error ! jedis name is" + jedisName);
            throw new Exception("get jedis error");
        }

        return jedis;
    }

    private static Jedis getJedisInstance(String jedisName) {
        Long threadId = Thread.currentThread().getId();

        Jedis j = jedisBufferPool.get(jedisName).get(threadId);
        if (j == null) {
            Jedis jedis = null;
            try {
                jedis = JedisFactory.getJedisInstance(jedisName);
                // The GET is only a round-trip probe and its value is ignored; the connection is
                // cached only after it succeeds.
                jedis.get(JedisFactory.CHANNEL);// 测试redis联通性
                jedisBufferPool.get(jedisName).put(threadId, jedis);
                return jedis;
            } catch (Exception e) {
                log.error("get jedis error ! ");
                // Closes the half-built connection and returns null so the retry loop tries again.
                if (jedis != null) {
                    jedis.disconnect();
                }
                return null;
            }
        } else {
            try {
                // A cached connection may have been closed since its last use, so it is reopened
                // and probed before being handed out.
                if (!j.isConnected()) {
                    j.connect();
                }
                j.get(JedisFactory.CHANNEL);
            } catch (Exception e) {
                log.warn(e.getMessage());
                // Drops the broken connection so the next try creates a new one through
                // JedisFactory.
                j.disconnect();
                // 仅移除当前线程缓存的失效连接
                jedisBufferPool.get(jedisName).remove(threadId);
                return null;
            }
            return j;
        }

    }

}
