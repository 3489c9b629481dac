/*
 * Drives AudioCacheService through started-service intents and direct calls, with a local
 * HttpServer serving a fixed 40000-byte pattern and a LocalBroadcastManager receiver recording
 * every cache broadcast. setUp starts the server, registers the receiver and clears the registered
 * cache maps; tearDown undoes each step. The tests cover a download, a repeat request and a
 * delete; a refused content type and a cancelled download; and a cache file saved, read back by a
 * fresh instance, and merged with an old per-screen file. Waits go through harness.await with a
 * named condition.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache driven as the screens drive it: DOWNLOAD and DELETE intents to
 * AudioCacheService, downloads from a local HTTP server, and the cache file saved and loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the actions, extras and broadcast names the service uses, so every name is built
     * as P plus its suffix.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps071.";
    /**
     * Static, so setUp refills it before each test; the byte at index 300 is (byte) 300, which is
     * 44, so a shifted or truncated download fails assertArrayEquals.
     */
    private static final byte[] TONE = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHarness harness = new ServiceHarness();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Holds the /slow response after its first 1000 bytes until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keeps every matching broadcast in arrival order; received() returns the first one of an
     * action.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AppUtils.init(app);
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths under /page are served as HTML and the rest as audio, so /page.mp3 tests a
            // refused content type.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front even though the body goes out in two writes.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed before any wait, so a slow download leaves a
                // non-empty .part file the test can see.
                out.write(TONE, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    // After ten seconds without a release the rest is written anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(TONE, 1000, TONE.length - 1000);
            } catch (Exception e) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ERROR", "CANCELLED", "LOADED", "SAVED", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clears the registered maps for the shared cache file and the old per-screen file, so no
        // entries carry over from an earlier test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio232590_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Releases a still-waiting /slow handler before the server stops, so it does not sit out
        // its ten seconds.
        release.countDown();
        harness.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Sends an action to AudioCacheService as a screen does when it is not bound. */
    private void send(String action, String uri, PendingIntent autoplay) {
        // An explicit intent naming the service, as a screen sends it when not bound; AUTOPLAY is
        // true only when a PendingIntent is given.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
    }

    /**
     * Returns null when no broadcast of that action has arrived, which is what the await
     * conditions poll for.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification counts as shown while the manager still holds one under this
        // id.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadRepeatAndDelete() throws Exception {
        // The space in the name shows up as an underscore in the cached file name, checked below.
        final String uri = base + "/music/tone 1.mp3";
        final AudioCacheService cache = harness.service(AudioCacheService.class);
        // The autoplay intent must be sent once the download finishes, so it is the first
        // broadcast the app records.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        send("DOWNLOAD", uri, play);
        // Delivering only the first intent lets the test see the notification while the download
        // is still running.
        harness.deliverOne();
        assertTrue(notificationShown());
        harness.await("DOWNLOADED", () -> received("DOWNLOADED") != null);

        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "audio_cache"), file.getParentFile());
        assertTrue(file.getName().endsWith("_tone_1.mp3"));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // The download is written to a .part file first, and none is left once it completes.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(cache.getItem(uri).flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertFalse(notificationShown());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request finds the file and downloads nothing.
        send("DOWNLOAD", uri, null);
        harness.deliverOne();
        // The second request starts no further service and only answers ALREADY_IN_CACHE with the
        // same uri.
        assertNull(shadowOf(app).getNextStartedService());
        harness.deliver();
        assertEquals(uri, received("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(notificationShown());

        send("DELETE", uri, null);
        harness.await("DELETED", () -> received("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After the delete the entry stays known but goes back to READY, and a second delete
        // returns false.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertFalse(cache.deleteItem(uri));
    }

    @Test
    public void refusedAndCancelledDownloadsLeaveNoFile() throws Exception {
        final String page = base + "/page.mp3";
        final String slow = base + "/slow.mp3";
        final AudioCacheService cache = harness.service(AudioCacheService.class);

        send("DOWNLOAD", page, null);
        harness.await("ERROR", () -> received("ERROR") != null);
        // The ERROR broadcast's FILE extra carries the refused content type, here text/html.
        assertTrue(received("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertFalse(new File(cache.getItemPath(page) + ".part").exists());

        send("DOWNLOAD", slow, null);
        // Waits until the first 1000 bytes are on disk while the server holds the rest, so the
        // cancel lands mid-download.
        harness.await("DOWNLOADING", () -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING
                && new File(cache.getItemPath(slow) + ".part").length() > 0);
        cache.cancelDownload(slow);
        harness.deliver();
        // The held response is released only after the cancel, so the download cannot finish
        // before it.
        release.countDown();
        harness.await("CANCELLED", () -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(new File(cache.getItemPath(slow) + ".part").exists());
        assertFalse(cache.isCached(slow));
        assertFalse(notificationShown());

        // With the cache switched off nothing is fetched, and the notification goes again.
        app.getSharedPreferences("CachePreferences", 0).edit().putBoolean("cache_enabled", false).commit();
        assertFalse(cache.downloadFile(base + "/off.mp3", false, false, null));
        assertFalse(notificationShown());
    }

    @Test
    public void cacheFileIsSavedLoadedAndMerged() throws Exception {
        final String kept = base + "/kept.mp3";
        final String old = base + "/old.mp3";
        AudioCacheService first = harness.service(AudioCacheService.class);
        first.setItemFlag(kept, true);
        // Progress 40 and the flag are what the fresh instance must read back from the saved file.
        first.setItemProgress(kept, 40);
        first.setItemStatus(kept, CacheItem.CacheState.READY);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save.putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        harness.await("SAVED", () -> received("SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").length() > 0);

        // A new process: nothing registered, the file is read back.
        harness.destroy();
        // Clearing the registration makes the next instance read the file instead of reusing the
        // first instance's map.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        final AudioCacheService second = harness.service(AudioCacheService.class);
        second.switchFile("audio_cache.dat");
        harness.await("LOADED", () -> second.isCached(kept));
        assertEquals(40, second.getItem(kept).progress);
        assertEquals(CacheItem.CacheState.READY, second.getItem(kept).state);

        // An old per-screen file is merged in and deleted; the flagged entry wins a shared key.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setFlag(old, true);
        screenMap.setPath(old, "/music/old.mp3");
        screenMap.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        // The screen file holds an unflagged ERROR entry for kept against the flagged READY one
        // already loaded.
        screenMap.setStatus(kept, CacheItem.CacheState.ERROR);
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("Audio232590_cache.dat"))) {
            screenMap.writeTo(out);
        }
        second.requestLoad("Audio232590_cache.dat");
        // Waits until the old entry is merged and its per-screen file is deleted.
        harness.await("merge", () -> second.isCached(old) && !app.getFileStreamPath("Audio232590_cache.dat").exists());
        assertEquals("/music/old.mp3", second.getItemPath(old));
        assertEquals(CacheItem.CacheState.READY, second.getItem(kept).state);
        second.requestLoad("Audio232590_cache.dat");
        // Asking to load the now-deleted per-screen file again starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
