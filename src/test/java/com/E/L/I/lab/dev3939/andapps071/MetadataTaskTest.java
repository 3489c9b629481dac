/*
 * Runs MetadataTask against a JDK HttpServer on a free local port that serves a Shoutcast-style
 * status page at /7.html, and checks which listener callback each kind of answer produces. The
 * handler runs on the server's own thread. It records the User-Agent, counts down asked, waits on
 * hold when a test has set it, and replies with the current page and status; these fields are
 * volatile for that reason. run() executes the task, waits for its background work, then idles the
 * main looper so the posted callbacks reach the listener.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MetadataTask against a Shoutcast status page served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    private volatile int status = 200;
    private volatile String page;
    private volatile String userAgent;
    /**
     * Released on the first request, so a test knows the task is inside its fetch.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Left null except in cancelledTaskDeliversNothing, where the handler blocks on it for up to
     * 10 seconds so the task can be cancelled mid-request.
     */
    private volatile CountDownLatch hold;

    private final List<String> errors = new CopyOnWriteArrayList<String>();
    private final List<Object> results = new CopyOnWriteArrayList<Object>();
    private final MetadataTask.Listener listener = new MetadataTask.Listener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            // A result delivered off the main thread fails this assertion.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            // Null is stored as the string null so every delivery, even an empty one, leaves an
            // entry to check.
            results.add(info == null ? "null" : info);
        }

        @Override
        public void onError(String badHtml, int code) {
            // Recorded as the uri and the code joined by a space, for example the stream uri
            // followed by -1.
            errors.add(badHtml + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task is given /;stream.mp3 on this host and port, so parsesStatusPage passing shows
        // it fetches /7.html from the same server.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            asked.countDown();
            if (hold != null) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void run(String uri) throws Exception {
        MetadataTask task = new MetadataTask(listener);
        task.execute(uri);
        try {
            // get waits up to 15 seconds for the background work; the idle in finally still runs
            // the posted callbacks if get throws.
            task.get(15, TimeUnit.SECONDS);
        } finally {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void parsesStatusPage() throws Exception {
        // The body line holds current listeners, status, peak, max, unique listeners and bitrate
        // (12, 1, 40, 100, 31, 128), then the title, which keeps its own comma and has &amp;
        // decoded to &.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,31,128,Band - Song, live &amp; loud</body></html>";
        run(streamUri());

        assertEquals("Mozilla/5.0", userAgent);
        assertTrue(errors.isEmpty());
        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertTrue(info != ShoutcastInfo.empty());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(31, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live & loud", info.getTitle());
    }

    @Test
    public void htmlPageIsBadHtml() throws Exception {
        // A page without the comma-separated status line is reported with code -1, and onResult
        // still receives null.
        page = "<html><head><title>Icecast</title></head><body><h1>Status</h1><p>Mount, listeners</p></body></html>";
        run(streamUri());

        assertEquals(1, errors.size());
        assertEquals(streamUri() + " -1", errors.get(0));
        assertEquals("null", results.get(0));
    }

    @Test
    public void missingStatusPageIsHttpError() throws Exception {
        // A 404 answer is reported with code -3.
        status = 404;
        page = "not found";
        run(streamUri());

        assertEquals(streamUri() + " -3", errors.get(0));
        assertEquals("null", results.get(0));
    }

    @Test
    public void unreachableServerIsNetworkError() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server first makes the connection fail, which is reported with code -2.
        server.stop(0);
        run("http://127.0.0.1:" + port + "/");

        assertEquals("http://127.0.0.1:" + port + "/ -2", errors.get(0));
        assertEquals("null", results.get(0));
    }

    @Test
    public void badUriIsHttpError() throws Exception {
        // A string that is not a URL gets the same -3 as an HTTP error status.
        run("not a url");

        assertEquals("not a url -3", errors.get(0));
        assertEquals("null", results.get(0));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        page = "<html><body>not a status line</body></html>";
        // This page would produce an error if it were delivered; hold keeps the response back
        // until the task has been cancelled.
        hold = new CountDownLatch(1);
        MetadataTask task = new MetadataTask(listener);
        task.execute(streamUri());
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        hold.countDown();
        // Polls for at most 500 rounds of 10 ms, about 5 seconds, idling the main looper each
        // round so the task's finishing step can run there.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertTrue(errors.isEmpty());
        assertTrue(results.isEmpty());
    }
}
