/*
 * Runs an HTTP server on a free local port for the tests. Test code puts byte arrays into files,
 * and handle answers each request from that map on the server's thread. bytesSent adds up the body
 * bytes, so a test can check how much a client read. zip builds the archives it serves.
 */
package com.evmerex.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A local HTTP server for the tests: serves byte arrays by path, answers HEAD with the length and
 * "Range: bytes=a-b" with 206 (other ranges with 416), and counts the body bytes it sends.
 */
final class RangeServer implements AutoCloseable {
    /**
     * Only ranges with both ends given match; "bytes=5-" or a suffix range such as "bytes=-5" gets
     * a 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    /**
     * Written by the test thread and read by the handler on the server's thread, so both fields
     * use concurrent types.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final AtomicLong bytesSent = new AtomicLong();
    private final HttpServer server;

    RangeServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath());
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if ("HEAD".equals(exchange.getRequestMethod())) {
            // A response length of -1 means no body, so the Content-Length header is set by hand
            // for clients that only ask for the size.
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(200, -1);
        } else if (range(exchange) != null && !range(exchange).matches()) {
            exchange.sendResponseHeaders(416, -1);
        } else {
            // Without a Range header the whole array is sent. An end past the data is cut to the
            // last byte: for 10 bytes and "bytes=4-100", from is 4 and to is 9, so six bytes go
            // out with "bytes 4-9/10".
            int from = 0;
            int to = data.length - 1;
            Matcher m = range(exchange);
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                to = Math.min(to, Integer.parseInt(m.group(2)));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, to - from + 1);
            exchange.getResponseBody().write(data, from, to - from + 1);
            // Only body bytes are counted; HEAD, 404 and 416 answers add nothing.
            bytesSent.addAndGet(to - from + 1);
        }
        exchange.close();
    }

    /**
     * @param entries triplets of method (ZipEntry.STORED or DEFLATED), name and contents
     */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 3) {
                byte[] data = (byte[]) entries[i + 2];
                ZipEntry entry = new ZipEntry((String) entries[i + 1]);
                entry.setMethod((Integer) entries[i]);
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        // Taken only after the try block closes the stream, which writes the central directory and
        // the end record.
        return out.toByteArray();
    }

    /**
     * Makes a new matcher on every call, and returns null when there is no Range header.
     */
    private static Matcher range(HttpExchange exchange) {
        String range = exchange.getRequestHeaders().getFirst("Range");
        return range == null ? null : RANGE.matcher(range);
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
