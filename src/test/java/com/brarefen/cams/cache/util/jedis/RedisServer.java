/*
 * Launches real redis-server processes for the tests, either as plain nodes with extra
 * command-line options or as a sentinel driven by a temporary config file under target, appending
 * all output to one log. Each process gets a port from freePort, and the constructor returns only
 * once that port accepts a TCP connection. await is the shared polling helper that the tests also
 * use for replication, sentinel and client-count checks, and stop waits for the process to exit.
 */
package com.brarefen.cams.cache.util.jedis;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 
 * <p>类说明：测试辅助，在本机空闲端口上启动真实的redis-server进程（普通节点或sentinel），输出写入target/redis-test.log。
 * 
 */
final class RedisServer {

    final int               port;
    private final Process   process;

    private RedisServer(int port, List<String> command) throws Exception {
        this.port = port;
        this.process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/redis-test.log"))).start();
        // A refused connection throws inside the condition, which await counts as not ready yet.
        await(() -> {
            new Socket("127.0.0.1", port).close();
            return true;
        });
    }

    /**
     * 启动普通节点，options追加在命令行之后，例如 "--requirepass", "pw"
     */
    static RedisServer start(String... options) throws Exception {
        int port = freePort();
        List<String> command = new ArrayList<String>(Arrays.asList("redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--dir", "target"));
        command.addAll(Arrays.asList(options));
        return new RedisServer(port, command);
    }

    /**
     * 启动监控127.0.0.1:masterPort的sentinel
     */
    static RedisServer sentinel(String masterName, int masterPort) throws Exception {
        int port = freePort();
        File conf = File.createTempFile("sentinel", ".conf", new File("target"));
        // The trailing 1 is the quorum, so this single sentinel alone can declare the master down.
        String text = "port " + port + "\nbind 127.0.0.1\nsentinel monitor " + masterName + " 127.0.0.1 " + masterPort
                + " 1\n";
        Files.write(conf.toPath(), text.getBytes("UTF-8"));
        return new RedisServer(port, Arrays.asList("redis-server", conf.getPath(), "--sentinel"));
    }

    /**
     * 当前没有进程监听的端口
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * 每50毫秒检查一次，直到条件为真；抛出异常视为假，20秒后失败
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // 尚未就绪
            }
            // The condition is tried at least once before the deadline check, and running out of
            // time fails the test through an assertion error.
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
