/*
 * Tests the crash library against a loopback HttpServer that records each request's body and
 * X-Game header in posts and answers with the statuses a test queued, then 200. A crash on a
 * worker thread must end open sessions, post a session-end line and then a report, and reach both
 * the crash listener and the handler that was installed before CrashHandler. The HTTP client must
 * send up to three times before giving up, the byte pool must drop arrays in release order, and
 * MemInfo must agree with /proc/meminfo. stopServer resets the static config and session registry
 * after each test, so no test sees another's state.
 */
package com.veltevio.sdkf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrinex.sgzclient.GameTest;
import com.sun.net.httpserver.HttpServer;
import com.veltevio.sdkf.cache.ByteArrayPool;
import com.veltevio.sdkf.cache.RequestException;
import com.veltevio.sdkf.cache.Response;
import com.veltevio.sdkf.core.CrashConfig;
import com.veltevio.sdkf.core.SessionRegistry;
import com.veltevio.sdkf.crash.CrashHandler;
import com.veltevio.sdkf.device.MemInfo;
import com.veltevio.sdkf.device.MemoryStats;
import com.veltevio.sdkf.network.UrlHttpClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Test;

public class CrashLibraryTest extends GameTest {

    /**
     * Null until a test calls startServer, which is why stopServer checks it.
     */
    private HttpServer server;
    /** body and X-Game header of each request the server got */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** status of the next answers; 200 once empty */
    private final Queue<Integer> statuses = new ConcurrentLinkedQueue<Integer>();

    private String startServer(final String reply) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Body and header are joined with "|", so body "crash" with header sgz is recorded as
            // "crash|sgz"; a request without the header ends in "|null".
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + "|" + ex.getRequestHeaders().getFirst("X-Game"));
            Integer status = statuses.poll();
            // A length of 0 makes the server send the reply chunked, so the reply may be of any
            // size.
            ex.sendResponseHeaders(status == null ? 200 : status, 0);
            ex.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        CrashConfig.reportUrl = null;
        CrashConfig.crashListener = null;
        SessionRegistry.sessions.clear();
    }

    @Test
    public void uncaughtCrashEndsSessionsPostsReportTellsListenerThenPreviousHandler() throws Exception {
        CrashConfig.reportUrl = startServer("ok");
        // The key holds the session name battle with a start time of 1000, and the test expects
        // "session end: battle" as the first post.
        SessionRegistry.sessions.put("TStart:name:battle", 1000L);
        final List<Throwable> heard = new ArrayList<Throwable>();
        CrashConfig.crashListener = new CrashConfig.CrashListener() {
            public void onCrash(Exception e) {
                // The test expects the listener to get an exception whose cause is the crash
                // itself, which is why the cause is recorded.
                heard.add(e.getCause());
            }
        };
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final RuntimeException crash = new RuntimeException("outer", new IllegalStateException("root"));
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> heard.add(e));
            // The recording handler is installed first, so CrashHandler gets it as the previous
            // handler to pass the crash on to.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The uncaught handler runs on the dying thread before it ends, so after join every
            // post and callback has happened.
            thread.join();
        } finally {
            // Restores the JVM-wide handler so that later tests don't run through CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertTrue(SessionRegistry.sessions.isEmpty());
        assertEquals(2, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("session end: battle\n"));
        String report = posts.get(1);
        assertTrue(report, report.startsWith("severity: error\ntype: UNHANDLED\n"));
        assertTrue(report, report.contains("java.lang.RuntimeException: outer")
                && report.contains("Caused by: java.lang.IllegalStateException: root"));
        // The first entry comes from the listener and the second from the previous handler, which
        // fixes their order.
        assertEquals(Arrays.asList(crash, crash), heard);
    }

    @Test
    public void httpClientTriesThreeTimesThenThrows() throws Exception {
        StringBuilder reply = new StringBuilder();
        // Builds "0,1,...,899,", which is 20 + 270 + 3200 = 3490 characters, so the client has to
        // read a body of several thousand bytes in full.
        for (int i = 0; i < 900; i++) {
            reply.append(i).append(',');
        }
        String url = startServer(reply.toString());
        UrlHttpClient client = new UrlHttpClient();
        byte[] body = "crash".getBytes(StandardCharsets.UTF_8);
        // A 500, then a 503, then the default 200: only the third send succeeds, and the three
        // recorded requests are identical.
        statuses.addAll(Arrays.asList(500, 503));
        Response response = client.execute(url, Collections.singletonMap("X-Game", "sgz"), body);
        assertEquals(200, response.getStatusCode());
        assertEquals(reply.toString(), response.getBody());
        assertEquals(Collections.nCopies(3, "crash|sgz"), posts);

        posts.clear();
        // All three sends fail, so the client throws, with the last status in the cause's message.
        statuses.addAll(Arrays.asList(500, 500, 500));
        try {
            client.execute(url, Collections.singletonMap("X-Game", "sgz"), body);
            fail();
        } catch (RequestException e) {
            assertEquals("statusCode == 500", e.getCause().getMessage());
        }
        assertEquals(3, posts.size());
    }

    @Test
    public void poolStaysWithinItsSizeDroppingLeastRecentlyReleased() {
        ByteArrayPool pool = new ByteArrayPool(100);
        byte[] a = new byte[40];
        byte[] b = new byte[30];
        byte[] c = new byte[50];
        pool.release(a);
        pool.release(b);
        pool.release(c); // 120 > 100: a, the oldest, goes
        // b, at 30 bytes, is too small for 35, so only c fits.
        assertSame(c, pool.acquire(35));
        assertSame(b, pool.acquire(10));
        // The pool is empty now, so a new array of exactly the requested size comes back.
        assertEquals(10, pool.acquire(10).length);
        byte[] big = new byte[101];
        // 101 bytes is more than the pool's whole size of 100, so the array is not kept.
        pool.release(big);
        assertNotSame(big, pool.acquire(101));
    }

    @Test
    public void memInfoReadsTheMachinesMeminfo() throws Exception {
        long[] before = readMeminfo();
        MemoryStats stats = MemInfo.getMemInfo();
        long[] after = readMeminfo();
        assertEquals(before[0], stats.total);
        // MemAvailable changes between reads, so the value must lie within 1% of total outside the
        // range of the two readings.
        long slack = stats.total / 100;
        assertTrue(stats.available >= Math.min(before[1], after[1]) - slack
                && stats.available <= Math.max(before[1], after[1]) + slack);
    }

    /** MemTotal and MemAvailable in bytes */
    private static long[] readMeminfo() throws Exception {
        long[] values = new long[2];
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            // "MemTotal:       16318540 kB" splits into "MemTotal" and "16318540 kB", which gives
            // 16318540 * 1024 = 16710184960 bytes.
            String[] field = line.split(":\\s+");
            // Index 0 is MemTotal and index 1 is MemAvailable; any other key gives -1 and is
            // skipped.
            int i = Arrays.asList("MemTotal", "MemAvailable").indexOf(field[0]);
            if (i >= 0) {
                values[i] = Long.parseLong(field[1].replace(" kB", "")) * 1024;
            }
        }
        return values;
    }
}
