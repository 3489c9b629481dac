package com.E.L.I.lab.dev3939.andapps071;

import static com.E.L.I.lab.dev3939.andapps071.TestPlaylists.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs every audio screen does, each run from the start (home screen entry, then the screen)
 * through the screen's own code; a subclass names its screen and adds the screen's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<S extends AndromoActivity> {

    /** The tags every track's asset carries in these tests. */
    static final String ARTIST = "The Tones";
    static final String ALBUM = "Sines";
    static final String YEAR = "2024";

    /** A Shoutcast status page (/7.html) of a stream that is on the air. */
    static final String LIVE_STATUS_PAGE = "<html><body>5,1,10,100,7,128,Live Song</body></html>";
    /** A page at /7.html that is no Shoutcast status. */
    static final String NO_STATUS_PAGE = "<html><body>Icecast</body></html>";
    /** No page at all: the server answers 404. */
    static final String NOT_FOUND = null;

    /** The test whose FeedScreen and FeedManager are running, for the arrays they read. */
    private static AudioScreenTest<?> feedTest;

    protected ScreenHarness harness;
    protected S screen;
    private String feedUrl;

    /** The screen, such as Audio232590. */
    protected abstract Class<S> screenClass();

    /** The screen's FeedScreen: the screen reading its arrays through {@link #feedArrays}. */
    protected abstract Class<? extends S> feedScreenClass();

    /** The screen's playlist manager, such as Audio232590_PlaylistManager. */
    protected abstract Class<? extends IntentService> managerClass();

    /** The screen's FeedManager: its manager reading its arrays through {@link #feedArrays}. */
    protected abstract Class<? extends IntentService> feedManagerClass();

    /** The folder of the screen's assets, which also names its saved playlist: such as "Audio232590". */
    protected abstract String folder();

    /** The screen's track arrays, such as R.array.Audio232590_track_files. */
    protected abstract int trackFilesArray();

    protected abstract int trackTitlesArray();

    protected abstract int trackDescriptionsArray();

    protected abstract int trackTypesArray();

    /**
     * Whether the screen shows the title and description of a track whose asset is missing, and
     * toasts only when its progress dialog (3) comes back with no track pending; otherwise it
     * toasts at once.
     */
    protected boolean missingAssetShowsTitleOnly() {
        return false;
    }

    @Before
    public void open() throws Exception {
        harness = new ScreenHarness();
        harness.tones(folder(), trackFilesArray(), ARTIST, ALBUM, YEAR);
        screen = harness.open(screenClass());
    }

    @After
    public void close() {
        harness.close();
        feedTest = null;
    }

    @Test
    public void opensWithTitleAndTracksAndUpGoesHome() throws Exception {
        assertEquals("Audio " + folder().substring("Audio".length()), screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles().length, list.getAdapter().getItemCount());
        for (int row = 0; row < titles().length; row++) {
            TextView title = harness.row(row).findViewById(R.id.audio_row_title);
            assertEquals(title(row), title.getText().toString());
        }

        harness.menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        AudioService service = harness.audioService;
        harness.row(1).performClick();
        harness.settle();
        assertTrue(service.isPlaying());
        assertEquals(title(1), harness.text(R.id.track_title));
        assertEquals("0:01", harness.text(R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(harness.row(1).isActivated());

        // The time stays shown while playing or stopped, and blinks only while paused.
        View time = screen.findViewById(R.id.time_current);
        harness.idleFor(500);
        assertEquals("playing: steady time", View.VISIBLE, time.getVisibility());
        harness.click(R.id.pause);
        assertTrue(service.isPaused());
        harness.idleFor(500);
        int blink = time.getVisibility();
        harness.idleFor(500);
        assertNotEquals(blink, time.getVisibility());

        harness.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        harness.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        harness.click(R.id.next);
        assertTrue(harness.row(2).isActivated());
        assertEquals(title(2), harness.text(R.id.track_title));
        harness.click(R.id.prev);
        assertTrue(harness.row(1).isActivated());
        assertEquals(title(1), harness.text(R.id.track_title));

        harness.menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        harness.idleFor(500);
        assertEquals("stopped: steady time", View.VISIBLE, time.getVisibility());
    }

    @Test
    public void openingTheScreenAgainLeavesWhatPlays() throws Exception {
        harness.row(1).performClick();
        harness.settle();
        harness.controller.pause().stop().destroy();

        harness.start(screenClass(), harness.fromHome(screenClass()));
        assertTrue(harness.audioService.isPlaying());
        assertEquals(title(1), harness.audioService.getCurrentTrackTitle());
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
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getRepeatMode());
        harness.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
        harness.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        harness.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
        harness.menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheAssetTagsAndDescription() throws Exception {
        for (int row = 0; row < titles().length; row++) {
            int shown = ShadowDialog.getShownDialogs().size();
            harness.contextMenu(row, R.string.audio_context_menu_track_info);
            // The lookup may be over before the test looks, so the progress dialog is found by its turn.
            assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
            assertEquals(taggedInfo(row), infoDialog());
        }
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheScreensFailure() throws Exception {
        assertEquals(taggedInfo(0), infoOf(0));

        harness.audioService.getPlaylist().getItem(1).uri = "missing.ogg";
        harness.contextMenu(1, R.string.audio_context_menu_track_info);
        if (missingAssetShowsTitleOnly()) {
            assertEquals(titleOnlyInfo(1), infoDialog());
            assertEquals(0, ShadowToast.shownToastCount());
            // The progress dialog with no track pending, as when it comes back after its track was dropped.
            screen.showDialog(3);
            harness.settle();
        }
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() throws Exception {
        for (int row = 0; row < titles().length; row++) {
            assertEquals("Listening to " + title(row), shareOf(row));
        }

        harness.menu(R.id.share);
        assertEquals("Listening to " + harness.audioService.getCurrentTrackTitle(), shared());
    }

    @Test
    public void theExpandedPlaylistIsSavedThroughTheManagerWhenTheScreenStops() throws Exception {
        harness.close();
        PageServer server = new PageServer("/feed", "<rss><channel><title>Tones</title><item><title>Episode 1</title>"
                + "<enclosure url=\"http://127.0.0.1/e1.mp3\"/></item></channel></rss>");
        feedUrl = server.address() + "/feed";
        feedTest = this;
        harness = new ScreenHarness();
        harness.services.substitute(managerClass(), Robolectric.buildService(feedManagerClass()).create().get());
        try {
            harness.start(feedScreenClass(), harness.fromHome(screenClass()));
        } finally {
            server.close();
        }
        String playlistFile = folder() + "_playlist.json";
        assertTrue(harness.app.getFileStreamPath(playlistFile).delete());

        harness.controller.pause().stop();
        harness.settle();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(harness.app, playlistFile);
        Playlist kept = loader.createPlaylist(harness.app);
        assertEquals("Episode 1", kept.getItem(0).title);
        assertEquals(feedScreenClass().getName(), kept.id);
        harness.controller.start().resume();
    }

    /**
     * The resources of FeedScreen and FeedManager: the screen's track arrays, made by the running
     * test, name one podcast feed, so the list is expanded from the feed and saved.
     */
    protected static Resources feedArrays(Resources base) {
        AudioScreenTest<?> test = feedTest;
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == test.trackFilesArray()) {
                    return new String[] {test.feedUrl};
                } else if (id == test.trackTypesArray()) {
                    return new String[] {"feed"};
                } else if (id == test.trackTitlesArray() || id == test.trackDescriptionsArray()) {
                    return new String[] {""};
                }
                return super.getStringArray(id);
            }
        };
    }

    /** The track titles of the screen's arrays. */
    protected String[] titles() {
        return harness.app.getResources().getStringArray(trackTitlesArray());
    }

    protected String title(int row) {
        return titles()[row];
    }

    protected String description(int row) {
        return harness.app.getResources().getStringArray(trackDescriptionsArray())[row];
    }

    /** The info dialog's texts for a row whose asset carries the test's tags. */
    protected String taggedInfo(int row) {
        return title(row) + "|" + ARTIST + "|" + ALBUM + "|" + YEAR + "|-|" + description(row) + "|";
    }

    /** The info dialog's texts for a row shown with its title and description only. */
    protected String titleOnlyInfo(int row) {
        return title(row) + "|-|-|-|-|" + description(row) + "|";
    }

    /** The info dialog's texts for a row whose stream answers {@link #LIVE_STATUS_PAGE}. */
    protected String liveStatusInfo(int row) {
        return title(row) + "\n\nLive Song|-|-|-|Stream online\nListeners: 5 (7 total)\n"
                + "Peak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps|" + description(row) + "|";
    }

    /** Waits for the info dialog (2) to show, and leaves it open. */
    protected Dialog shownInfoDialog() throws Exception {
        harness.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The texts of the info dialog once it shows: title, artist, album, year, stream, description.
     * Then closes it and has the screen drop it: Robolectric prepares a managed dialog only when it
     * creates it, where Android does at each show.
     */
    protected String infoDialog() throws Exception {
        Dialog dialog = shownInfoDialog();
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        dialog.dismiss();
        harness.controller.get().removeDialog(2);
        return texts.toString();
    }

    /** Asks for the info of a row from its context menu: the texts of the info dialog. */
    protected String infoOf(int row) throws Exception {
        harness.contextMenu(row, R.string.audio_context_menu_track_info);
        return infoDialog();
    }

    /** Shares a row from its context menu: the shared text. */
    protected String shareOf(int row) throws Exception {
        harness.contextMenu(row, R.string.audio_context_menu_share);
        return shared();
    }

    /** The text of the share the screen started last. */
    protected String shared() {
        Intent send = shadowOf(harness.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Makes the track of a row a live stream of the server. */
    protected AudioItem streamOf(int row, PageServer server) {
        AudioItem stream = harness.audioService.getPlaylist().getItem(row);
        stream.source = AudioItem.SourceType.STREAM;
        stream.uri = server.address() + "/stream" + row;
        return stream;
    }

    /** A Shoutcast server on 127.0.0.1 answering its status page (/7.html) with the pages in turn. */
    protected static PageServer statusServer(String... pages) throws IOException {
        return new PageServer("/7.html", pages);
    }

    /**
     * A local HTTP server answering one path with the pages in turn, the last one from then on; a
     * null page answers 404. Counts the requests.
     */
    protected static final class PageServer implements AutoCloseable {
        private final HttpServer server;
        private final AtomicInteger requests = new AtomicInteger();

        PageServer(String path, String... pages) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext(path, exchange -> {
                String page = pages[Math.min(requests.getAndIncrement(), pages.length - 1)];
                if (page == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = page.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }

        String address() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        int requests() {
            return requests.get();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
