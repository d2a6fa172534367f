/*
 * Exercises the RemoteContentLoader singleton against a local server that counts requests and
 * answers 200 for paths starting with /page and 500 for the rest, always with the same HTML body.
 * A cached URL's text comes straight back from load; for an uncached one load returns null and
 * later hands the text, or null on failure, to the listener. Each test uses its own path on its
 * own server port.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteContentLoaderTest {

    private HttpServer server;
    private String base;
    /**
     * Counts requests served, to show that load on a cached page does not fetch again.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().startsWith("/page");
            byte[] body = "<html>tutorial</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void cachedPageIsReturnedAtOnceWithoutFetching() {
        RemoteContentLoader loader = RemoteContentLoader.getInstance();
        String url = base + "/page1";
        assertFalse(loader.isCached(url));
        // cache fetches the page, the one request this test makes.
        loader.cache(url);
        assertTrue(loader.isCached(url));
        // The listener throws if called, so load must answer from the cache and not call back.
        assertEquals("<html>tutorial</html>", loader.load(url, (u, data) -> {
            throw new AssertionError("no callback for a cached page");
        }));
        // Only the request made by cache reached the server.
        assertEquals(1, hits.get());
    }

    @Test
    public void uncachedPageArrivesThroughTheListener() throws Exception {
        assertListenerGets(base + "/page2", "<html>tutorial</html>");
    }

    @Test
    public void failedFetchGivesTheListenerNull() throws Exception {
        String url = base + "/broken";
        assertListenerGets(url, null);
        // A 500 answer leaves nothing in the cache.
        assertFalse(RemoteContentLoader.getInstance().isCached(url));
    }

    private void assertListenerGets(String url, String expected) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Starts at "unset", so a null delivered to the listener is told apart from no call at
        // all.
        AtomicReference<String> got = new AtomicReference<>("unset");
        // load returns null for an uncached URL and answers through the listener instead.
        assertNull(RemoteContentLoader.getInstance().load(url, (u, data) -> {
            got.set(data);
            done.countDown();
        }));
        // The latch waits up to 10 seconds, covering a listener called later or from another
        // thread.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(expected, got.get());
    }
}
