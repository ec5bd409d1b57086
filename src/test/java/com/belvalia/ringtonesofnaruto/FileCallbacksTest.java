/*
 * Tests FileCallbacks, which fetches a stream server's 7.html status page, against a local server
 * that answers only /7.html with a page and status each test sets. The stream URL ends in
 * "/;stream.mp3", so the lookup must build the status path from the stream's host and port.
 * lookUp() runs the task, waits up to 20 s for it, then idles the main looper so the listener
 * callbacks posted there run. onDataReady stores the result in data, and onPathResult appends
 * "path code" to pathResults.
 */
package com.belvalia.ringtonesofnaruto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The stream status lookup of the track-info dialog: SHOUTcast 7.html fetched from the stream's server. */
@RunWith(RobolectricTestRunner.class)
public class FileCallbacksTest {
    private HttpServer server;
    private String stream;
    /**
     * page, status and userAgent are volatile because one thread writes them (the test thread or
     * the server thread) and the other reads them.
     */
    private volatile String page;
    private volatile int status = 200;
    private volatile String userAgent;
    private final List<String> pathResults = new ArrayList<>();
    private PlaylistResult data;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The request's User-Agent is kept so a test can check that it starts with "Mozilla".
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void lookUp() throws Exception {
        // data is cleared first, so a lookup that reports no data leaves it null.
        data = null;
        FileCallbacks task = new FileCallbacks(new FileFetcher.FileListener() {
            @Override
            public void onDataReady(PlaylistResult result) {
                data = result;
            }

            @Override
            public void onPathResult(String path, int code) {
                pathResults.add(path + " " + code);
            }
        });
        task.execute(stream);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesServerStatusAndSong() throws Exception {
        // The body holds six comma-separated numbers and then a title that itself contains a
        // comma. The asserts expect the numbers in order as current, online, peak, max, unique and
        // bitrate, with the rest of the line kept whole as the description.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Team 7 - Blue Bird, Opening 3</body></html>";
        lookUp();
        // The user agent is passed as the failure message, so a wrong value shows up in the
        // report.
        assertTrue(userAgent, userAgent.startsWith("Mozilla"));
        assertTrue(pathResults.isEmpty());
        assertEquals("Team 7 - Blue Bird, Opening 3", data.getDescription());
        assertEquals(12, data.currentListeners);
        assertEquals(1, data.online);
        assertEquals(30, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(128, data.bitrate);
    }

    @Test
    public void otherHtmlPageIsReportedAsNotAStatusPage() throws Exception {
        // An HTML page without the comma list is reported once with code -1, and the listener gets
        // the shared PlaylistResult.empty() instance.
        page = "<html><body><h1>SHOUTcast Administrator</h1><p>Status, listeners</p></body></html>";
        lookUp();
        assertEquals("[" + stream + " -1]", pathResults.toString());
        assertSame(PlaylistResult.empty(), data);
    }

    @Test
    public void failedFetchIsReportedAsUnreachable() throws Exception {
        // A 404 gives -3 and the empty result even though its body looks like a status line. The
        // lookup after the server is stopped also gives -3, so pathResults holds two entries.
        status = 404;
        page = "<html><body>1,1,1,1,1,128,Not found</body></html>";
        lookUp();
        assertSame(PlaylistResult.empty(), data);
        server.stop(0);
        lookUp();
        assertEquals("[" + stream + " -3, " + stream + " -3]", pathResults.toString());
        assertSame(PlaylistResult.empty(), data);
    }
}
