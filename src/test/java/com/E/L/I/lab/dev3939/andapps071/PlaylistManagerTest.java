/*
 * Exercises the per-screen playlist managers by building each with Robolectric and calling
 * onHandleIntent directly with an action intent, while a receiver records in order the five
 * broadcasts a manager can send. Each manager keeps its current playlist in static state, reached
 * through setCurrentPlaylist and getCurrentPlaylist. It keeps its last status in
 * SharedPreferences, readable through readStatus. Expansion reads track arrays by resource id, and
 * ArrayManager swaps in the test's own arrays for those ids. The feed test serves an RSS document
 * from a local HttpServer, then stops it to check the unreachable case.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static com.E.L.I.lab.dev3939.andapps071.TestPlaylists.P;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

/**
 * The playlist managers' jobs, each request handed to the manager as the system would: load a
 * saved playlist, report why none was loaded, expand track arrays (feeds from a local server),
 * save.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager extras used in this file, such as FILENAME and STATUS.
     */
    private static final String X = P + "PlaylistManager.extra.";
    private static final String SCREEN = P + "Audio232655";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The 232655 manager reading the test's track arrays (ids 1 to 4) as its resources. */
    public static class ArrayManager extends Audio232655_PlaylistManager {
        /**
         * Static rows for files, titles, descriptions and track types, set by a test before the
         * manager reads them; expand() points ids 1 to 4 at them in that order.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            return TestPlaylists.arrays(super.getResources(), arrays);
        }
    }

    private static Intent request(String screen, String action, String filename) {
        // The action is built from the screen name, so LOAD for Audio232590 becomes P plus
        // Audio232590.PlaylistManager.action.LOAD; the file name extra may be null or empty.
        return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", filename);
    }

    private TestPlaylists.Broadcasts broadcasts(String screen) {
        // Listens to all five broadcasts at once so names() shows the order in which the manager
        // sent them.
        String b = P + screen + ".PlaylistManager.broadcast.";
        return new TestPlaylists.Broadcasts(app, b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
    }

    @Test
    public void loadsAFreshSavedPlaylistAndKeepsItsStatus() throws Exception {
        // The saved playlist's id is SCREEN, not the 232590 screen, and the loaded broadcast must
        // report that id.
        Playlist saved = TestPlaylists.remote(SCREEN, "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        new Playlist.PlaylistLoader(saved).save(app, "Audio232590_playlist.json");
        TestPlaylists.Broadcasts log = broadcasts("Audio232590");

        Robolectric.buildService(Audio232590_PlaylistManager.class).create().get()
                .onHandleIntent(request("Audio232590", "LOAD", "Audio232590_playlist.json"));

        assertEquals(asList("PLAYLIST_LOADED"), log.names());
        assertEquals(SCREEN, log.last().getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio232590_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://127.0.0.1/b.mp3", loaded.getUri(1));
        assertEquals(PlaylistStatus.FRESH, Audio232590_PlaylistManager.readStatus(app));
        // The status is also stored as the string FRESH under the STATUS key of the manager's
        // SharedPreferences file.
        assertEquals("FRESH", app.getSharedPreferences(P + "Audio232590.PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void tellsWhyNoPlaylistWasLoaded() throws Exception {
        Audio234643_PlaylistManager manager = Robolectric.buildService(Audio234643_PlaylistManager.class).create().get();
        TestPlaylists.Broadcasts log = broadcasts("Audio234643");
        new Playlist.PlaylistLoader(TestPlaylists.remote(SCREEN, "http://127.0.0.1/a.mp3")).save(app, "old.json");
        // A truncated JSON document, so loading it fails on parsing instead of finding no file.
        OutputStream out = app.openFileOutput("bad.json", 0);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        // The pause makes old.json at least 5 ms old, past the 1 ms MAX_AGE_MILLISECS given with
        // the second load.
        Thread.sleep(5);

        // Missing, stale and unreadable files each give PLAYLIST_NOT_LOADED, told apart by their
        // STATUS extra.
        manager.onHandleIntent(request("Audio234643", "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", log.last().getStringExtra(X + "STATUS"));
        manager.onHandleIntent(request("Audio234643", "LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", log.last().getStringExtra(X + "STATUS"));
        manager.onHandleIntent(request("Audio234643", "LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", log.last().getStringExtra(X + "STATUS"));

        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), log.names());
        // The stored status is the one from the last load, ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio234643_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsTheTrackArraysAndSavesWhenAsked() throws Exception {
        // Three tracks: a bare file name, a plain URL and a stream address, with a description
        // only for the first and types file, url and stream.
        ArrayManager.arrays = new String[][] {{"one.ogg", "http://127.0.0.1/two.mp3", "http://127.0.0.1:8000/live"},
                {"One", "Two", "Live"}, {"First", "", ""}, {"file", "url", "stream"}};
        Playlist template = new Playlist.PlaylistExpander(SCREEN, null).build();
        // Author and artwork set on the current playlist must survive the expansion.
        template.author = "Ann";
        template.artwork = "http://127.0.0.1/art.png";
        Audio232655_PlaylistManager.setCurrentPlaylist(template);
        TestPlaylists.Broadcasts log = broadcasts("Audio232655");

        // SAVE_AFTER_EXPANDING makes the expand also save to the file, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED and the status becomes SAVED.
        Robolectric.buildService(ArrayManager.class).create().get().onHandleIntent(
                expand("Audio232655_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log.names());
        assertEquals(PlaylistStatus.SAVED, Audio232655_PlaylistManager.readStatus(app));
        Playlist expanded = Audio232655_PlaylistManager.getCurrentPlaylist();
        assertEquals(SCREEN, expanded.id);
        assertEquals("Ann", expanded.author);
        assertEquals("http://127.0.0.1/art.png", expanded.artwork);
        // The types file, url and stream are expected to give the ASSET, FILE and STREAM sources,
        // in that order.
        assertEquals(asList(AudioItem.SourceType.ASSET, AudioItem.SourceType.FILE, AudioItem.SourceType.STREAM),
                asList(expanded.getItem(0).source, expanded.getItem(1).source, expanded.getItem(2).source));
        assertEquals("First", expanded.getItem(0).description);
        // Reading the file back checks that the save wrote the expanded titles.
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "Audio232655_playlist.json");
        assertEquals("Live", reader.createPlaylist(app).getItem(2).title);
    }

    @Test
    public void anExpandAfterACancelEndsWithOneCancelledError() throws Exception {
        for (String screen : new String[] {"Audio232590", "Audio232655", "Audio232668", "Audio232697",
                "Audio234057", "Audio234360", "Audio234488", "Audio235032", "Audio237730"}) {
            // Each manager class is named from P, the screen and _PlaylistManager; asSubclass
            // fails at once if one is not an IntentService.
            Class<? extends IntentService> type = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
            // setCurrentPlaylist is static, so it is invoked with a null receiver.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                    .invoke(null, TestPlaylists.remote(P + screen, "http://127.0.0.1/a.mp3"));
            IntentService manager = Robolectric.buildService(type).create().get();
            TestPlaylists.Broadcasts log = broadcasts(screen);

            // The cancel goes through onStartCommand, as the system would deliver it, while the
            // expand below runs directly; the manager must turn that expand into exactly one ERROR
            // broadcast with CANCELLED_EXPANDING status.
            manager.onStartCommand(request(screen, "CANCEL", null), 0, 1);
            // getDeclaredMethod finds the onHandleIntent override declared by the manager class
            // itself, and setAccessible lets it be called whatever its modifier.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, request(screen, "EXPAND", screen + "_playlist.json"));

            // The screen name is the assertion message, so a failure shows which manager broke.
            assertEquals(screen, asList("ERROR"), log.names());
            assertEquals(screen, "CANCELLED_EXPANDING", log.last().getStringExtra(X + "STATUS"));
        }
    }

    private static Intent expand(String filename) {
        // Points the four array extras at resource ids 1 to 4, which ArrayManager answers with its
        // rows for files, titles, descriptions and types.
        return request("Audio232655", "EXPAND", filename).putExtra(X + "FILES_RES_ID", 1)
                .putExtra(X + "TITLES_RES_ID", 2).putExtra(X + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(X + "TRACK_TYPES_RES_ID", 4);
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsWhyNot() throws Exception {
        Audio234360_PlaylistManager manager = Robolectric.buildService(Audio234360_PlaylistManager.class).create().get();
        TestPlaylists.Broadcasts log = broadcasts("Audio234360");
        Audio234360_PlaylistManager.setCurrentPlaylist(TestPlaylists.remote(SCREEN, "http://127.0.0.1/a.mp3"));

        // An empty file name cannot be saved and gives an ERROR broadcast with ERROR_SAVING
        // status.
        manager.onHandleIntent(request("Audio234360", "SAVE", ""));
        assertEquals("ERROR_SAVING", log.last().getStringExtra(X + "STATUS"));
        manager.onHandleIntent(request("Audio234360", "SAVE", "Audio234360_playlist.json"));

        assertEquals(asList("ERROR", "PLAYLIST_SAVED"), log.names());
        assertEquals(PlaylistStatus.SAVED, Audio234360_PlaylistManager.readStatus(app));
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "Audio234360_playlist.json");
        assertEquals("http://127.0.0.1/a.mp3", reader.createPlaylist(app).getUri(0));
    }

    /**
     * The channel carries a description, author, category and image. The first item inherits the
     * channel author and has a 2020 date. The second names its own author, and the third has no
     * enclosure and is expected to be left out.
     */
    private static final String FEED = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Tones</title><description>Weekly tones</description><itunes:author>Ann</itunes:author>"
            + "<itunes:category text=\"Music\"/><image><url>http://127.0.0.1/art.png</url><title>Art</title></image>"
            + "<item><title>A</title><description><![CDATA[First <b>tone</b>]]></description>"
            + "<pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/a.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>B</title><itunes:author>Bo</itunes:author><enclosure url=\"http://127.0.0.1/b.mp3\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    @Test
    public void expandsAFeedIntoItsEpisodesAndFailsWhenItIsUnreachable() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers each request with the whole feed and its exact length, then closes the exchange.
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        // A feed entry followed by a local file: the feed's two episodes come first, then one.ogg,
        // giving three tracks.
        ArrayManager.arrays = new String[][] {{url, "one.ogg"}, {"Tones", "One"}, {"", ""}, {"feed", "file"}};
        Audio232655_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(SCREEN, null).build());
        TestPlaylists.Broadcasts log = broadcasts("Audio232655");
        ArrayManager manager = Robolectric.buildService(ArrayManager.class).create().get();

        // An empty file name and no save flag, so only PLAYLIST_EXPANDED is expected.
        manager.onHandleIntent(expand(""));
        // Stopped so the second expand cannot reach the feed.
        server.stop(0);

        Playlist feed = Audio232655_PlaylistManager.getCurrentPlaylist();
        assertEquals(asList("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "one.ogg"),
                asList(feed.getUri(0), feed.getUri(1), feed.getUri(2)));
        AudioItem a = feed.getItem(0);
        // The CDATA description keeps its markup, and the year comes from the pubDate.
        assertEquals(asList("A", "First <b>tone</b>", "Ann", "Tones", "2020"),
                asList(a.title, a.description, a.artist, a.album, a.year));
        assertEquals("Bo", feed.getItem(1).artist);
        assertEquals(asList("Weekly tones", "Ann", "Music", "http://127.0.0.1/art.png"),
                asList(feed.description, feed.author, feed.category, feed.artwork));

        manager.onHandleIntent(expand(""));
        assertEquals(asList("PLAYLIST_EXPANDED", "ERROR"), log.names());
        assertEquals("ERROR_EXPANDING", log.last().getStringExtra(X + "STATUS"));
        // A failed expand leaves the previous playlist instance in place.
        assertTrue(Audio232655_PlaylistManager.getCurrentPlaylist() == feed);
    }
}
