/*
 * Serves canned HTTP responses to the app from a server that makes itself the JVM-wide HTTP proxy.
 * Tests register a body and content type per URL with put, may throttle delivery with slow, and
 * must call close to stop the server and drop the proxy settings.
 */
package com.mivorio.dev704580.app771072;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web host on loopback for the tests. The JVM's proxy settings point the app's HTTP requests at
 * it, so the addresses the app names stay as they are written; it answers each URL it was given a
 * page for, and 404 for the rest.
 */
final class WebHost implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Set on the test thread and read on the server's handler thread, hence volatile; zero means
     * no pause.
     */
    private volatile int chunkDelayMillis;

    WebHost() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back below for the proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void put(String url, String contentType, String body) {
        put(url, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Putting the same URL again replaces both its content type and its body.
     */
    void put(String url, String contentType, byte[] body) {
        pages.put(url, new String[] { contentType });
        bodies.put(url, body);
    }

    /**
     * From now on bodies are sent 100 KB at a time with this pause between the pieces.
     */
    void slow(int millisPerChunk) {
        chunkDelayMillis = millisPerChunk;
    }

    private void answer(HttpExchange exchange) throws IOException {
        // A request sent through a proxy carries the absolute URL, so the keys given to put must
        // be full URLs as the app requests them.
        String url = exchange.getRequestURI().toString();
        byte[] body = bodies.get(url);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().add("Content-Type", pages.get(url)[0]);
            // The full length is announced first; a 250000-byte body then goes out as 100000,
            // 100000 and 50000 bytes, with a pause after each piece when slow is set.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 100000) {
                    out.write(body, i, Math.min(100000, body.length - i));
                    if (chunkDelayMillis > 0) {
                        try {
                            Thread.sleep(chunkDelayMillis);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                // the app hung up, as a cancelled download does
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
        // Cleared so that later connections in the same JVM go direct again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
