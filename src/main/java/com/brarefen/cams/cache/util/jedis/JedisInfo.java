/*
 * Immutable holder for one redis node's host, port and password, all fixed at construction and
 * read through getters, whose string form shows only host and port.
 */
package com.brarefen.cams.cache.util.jedis;

/**
 * 
 * <p>类说明：一个redis节点的配置信息：ip、端口与密码。
 * 
 */
public class JedisInfo {

    private final String host;
    private final int    port;
    private final String password;

    public JedisInfo(String host, int port, String password) {
        this.host = host;
        this.port = port;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 只输出ip:端口，不输出密码
     */
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
