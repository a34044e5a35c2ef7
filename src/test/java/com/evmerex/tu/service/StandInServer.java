/*
 * Sets up each test JVM: a fresh home folder, a preferences root inside it, the Python server on a
 * free loopback port, and serverBase pointing at that server. After the first line, the server's
 * output is drained on a daemon thread so its pipe does not fill and stall it. A shutdown hook
 * ends the process with the JVM. listen and next let tests wait for notifications the services
 * post.
 */
package com.evmerex.tu.service;

import com.evmerex.notification.TinyHandler;
import com.evmerex.notification.TinyNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test fixture: starts the stand-in server (stubs/server/server.py) on a free port and points the
 * services, with a fresh home, at it. Must run before any service class loads.
 */
public final class StandInServer {

    private StandInServer() {
    }

    public static Path start(String... options) throws Exception {
        // a fresh home under the one the build gives (surefire: the build folder)
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of(System.getProperty("user.home"))), "tu-home");
        // The new folder is made inside the previous user.home and replaces it for the rest of the
        // JVM; the preferences root and the returned .tu folder go under it.
        System.setProperty("user.home", home.toString());
        System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
        int port;
        // Binding port 0 on loopback picks a free port; the socket closes at the end of the block,
        // so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server/server.py", "--port", String.valueOf(port)));
        // Extra options follow the port and are passed to the script unchanged.
        command.addAll(Arrays.asList(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // No test stops the server, so the hook ends it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first line; null means the process ended without printing anything.
        String line = out.readLine();
        if (line == null || !line.startsWith("listening")) {
            throw new IllegalStateException("stand-in server did not start: " + line);
        }
        // Reads and discards the rest of the output; as a daemon it does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("serverBase", "http://127.0.0.1:" + port);
        return home.resolve(".tu");
    }

    /** Every payload posted under the name, in order. */
    public static BlockingQueue<Object[]> listen(String notification) {
        BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        TinyNotification.getInstance().addNotification(notification, new TinyHandler() {
            // A post without a payload array is queued as an empty array, because
            // LinkedBlockingQueue rejects null.
            public void handleNotification(Object... payload) { queue.add(payload == null ? new Object[0] : payload); }
            public String getName() { return "test:" + notification; }
            public String getNotification() { return notification; }
            // Not a one-shot handler: it stays registered and queues every later post.
            public boolean isOnce() { return false; }
            public boolean isEventQueue() { return false; }
            public int invocationCount() { return 0; }
        });
        return queue;
    }

    public static Object[] next(BlockingQueue<Object[]> queue) throws InterruptedException {
        // Waits up to 60 seconds. On timeout it throws AssertionError instead of returning null.
        Object[] payload = queue.poll(60, TimeUnit.SECONDS);
        if (payload == null) {
            throw new AssertionError("nothing posted");
        }
        return payload;
    }
}
