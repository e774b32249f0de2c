/*
 * Configures the cache module from the first argument, adding sentinel mode with the second
 * argument as master name when one is given. It then writes a key through a buffered connection
 * and prints that connection's host, port and the value read back.
 */
import java.util.HashMap;
import java.util.Map;

import com.brarefen.cams.cache.util.jedis.JedisBufferUtil;
import com.brarefen.cams.cache.util.jedis.JedisFactory;

import redis.clients.jedis.Jedis;

/**
 * 
 * <p>类说明：示例，配置"cache"类型的节点（第二个参数为sentinel的master名时使用sentinel模式），写入一个值并读回。
 * 
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Map<String, String> nodes = new HashMap<String, String>();
        nodes.put(JedisFactory.MODULE, args[0]);
        Map<String, String> sentinelModes = new HashMap<String, String>();
        if (args.length > 1) {
            sentinelModes.put(JedisFactory.MODULE, "true," + args[1]);
        }
        // The object is discarded; constructing it is what configures the static lookups below, so
        // it must come first.
        new JedisFactory(nodes, sentinelModes);

        Jedis jedis = JedisBufferUtil.getJedisInstance();
        jedis.set("example", "hello");
        System.out.println(jedis.getClient().getHost() + ":" + jedis.getClient().getPort() + " " + jedis.get("example"));
    }
}
