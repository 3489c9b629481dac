package com.E.L.I.lab.dev3939.andapps071;

import static com.E.L.I.lab.dev3939.andapps071.TestPlaylists.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the screen Audio232697, each run from the start: home screen entry, then the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio232697Test {

    private ScreenHarness harness;
    private Audio232697 screen;

    @Before
    public void open() throws Exception {
        harness = new ScreenHarness();
        harness.tones("Audio232697", R.array.Audio232697_track_files, "The Tones", "Sines", "2024");
        screen = harness.open(Audio232697.class);
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void opensWithTitleAndTracksAndUpGoesHome() throws Exception {
        assertEquals("Audio 232697", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone G (392 Hz)", ((TextView) harness.row(1).findViewById(R.id.audio_row_title)).getText().toString());

        harness.menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        AudioService service = harness.audioService;
        harness.row(2).performClick();
        harness.settle();
        assertTrue(service.isPlaying());
        assertEquals("Tone B (494 Hz)", harness.text(R.id.track_title));
        assertEquals("0:01", harness.text(R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(harness.row(2).isActivated());

        harness.click(R.id.pause);
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        harness.idleFor(500);
        int blink = time.getVisibility();
        harness.idleFor(500);
        assertNotEquals(blink, time.getVisibility());

        harness.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        harness.click(R.id.prev);
        assertTrue(harness.row(1).isActivated());
        assertEquals("Tone G (392 Hz)", harness.text(R.id.track_title));
        harness.click(R.id.next);
        assertTrue(harness.row(2).isActivated());

        harness.menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() throws Exception {
        SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();

        harness.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        harness.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        harness.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        harness.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
        harness.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        harness.menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getRepeatMode());
    }

    /** The texts of the info dialog once it shows: title, artist, album, year, stream, description. */
    private String infoDialog() throws Exception {
        harness.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        // Robolectric prepares a managed dialog only when it creates it, so the next lookup gets a new one.
        dialog.dismiss();
        screen.removeDialog(2);
        return texts.toString();
    }

    @Test
    public void trackInfoShowsTheAssetTagsOrTheFailure() throws Exception {
        harness.contextMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("Tone G (392 Hz)|The Tones|Sines|2024|-|A one-second sine tone at 392 Hz.|", infoDialog());

        harness.audioService.getPlaylist().getItem(0).uri = "missing.ogg";
        harness.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() throws Exception {
        Playlist list = harness.audioService.getPlaylist();
        list.getItem(1).artist = "Ann";
        list.getItem(1).year = "1999";
        harness.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone G (392 Hz) (Ann, 1999)", shared());

        harness.menu(R.id.share);
        assertEquals("Listening to " + harness.audioService.getCurrentTrackTitle(), shared());
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aStreamWithoutAStatusPageIsAskedOnceThenShownWithTitleOnly() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String body = asked.incrementAndGet() == 1 ? "5,1,10,100,7,128,Live Song" : "Icecast here";
            byte[] page = ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        AudioItem stream = harness.audioService.getPlaylist().getItem(2);
        stream.source = AudioItem.SourceType.STREAM;
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        String titleOnly = "Tone B (494 Hz)|-|-|-|-|A one-second sine tone at 494 Hz.|";
        try {
            harness.contextMenu(2, R.string.audio_context_menu_track_info);
            assertEquals("Tone B (494 Hz)\n\nLive Song|-|-|-|Stream online\nListeners: 5 (7 total)\n"
                    + "Peak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps|A one-second sine tone at 494 Hz.|",
                    infoDialog());
            harness.contextMenu(2, R.string.audio_context_menu_track_info);
            assertEquals(titleOnly, infoDialog());
            assertEquals(stream.uri, screen.lastBadHtml);
            harness.contextMenu(2, R.string.audio_context_menu_track_info);
            assertEquals(titleOnly, infoDialog());
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rotationKeepsAnOpenInfoDialog() throws Exception {
        harness.contextMenu(0, R.string.audio_context_menu_track_info);
        harness.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        harness.controller.recreate();
        harness.settle();

        assertEquals("Tone D# (311 Hz)|The Tones|Sines|2024|-|A one-second sine tone at 311 Hz.|", infoDialog());
    }

    /** Audio232697 whose track arrays, made by the test, name a podcast feed: its list is expanded and saved. */
    public static class FeedScreen extends Audio232697 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio232697_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    private static String feedUrl;

    private static Resources feedArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio232697_track_files) {
                    return new String[] {feedUrl};
                } else if (id == R.array.Audio232697_track_types) {
                    return new String[] {"feed"};
                } else if (id == R.array.Audio232697_track_titles || id == R.array.Audio232697_track_descriptions) {
                    return new String[] {""};
                }
                return super.getStringArray(id);
            }
        };
    }

    @Test
    public void theExpandedPlaylistIsSavedThroughTheManagerWhenTheScreenStops() throws Exception {
        harness.close();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] rss = ("<rss><channel><title>Tones</title><item><title>Episode 1</title>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\"/></item></channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        harness = new ScreenHarness();
        harness.services.substitute(Audio232697_PlaylistManager.class,
                Robolectric.buildService(FeedManager.class).create().get());
        try {
            harness.start(FeedScreen.class, harness.fromHome(Audio232697.class));
        } finally {
            server.stop(0);
        }
        File saved = harness.app.getFileStreamPath("Audio232697_playlist.json");
        assertTrue(saved.delete());

        harness.controller.pause().stop();
        harness.settle();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(harness.app, "Audio232697_playlist.json");
        Playlist kept = loader.createPlaylist(harness.app);
        assertEquals("Episode 1", kept.getItem(0).title);
        assertEquals(FeedScreen.class.getName(), kept.id);
        harness.controller.start().resume();
    }
}
