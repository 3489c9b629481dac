/*
 * Drives AudioService the way the screens do: action intents go straight to onStartCommand, then
 * the main looper is drained so Robolectric's shadow MediaPlayer can finish preparing or complete
 * a track. A fresh service is created before each test and destroyed after it. A receiver on the
 * STATE_CHANGED broadcast records every state the service reports. Media must be registered with
 * ShadowMediaPlayer.addMediaInfo before it is played; the error test plays a uri that was never
 * registered. Assertions read and then clear the recorded states, so each one covers only what
 * happened since the previous read.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static com.E.L.I.lab.dev3939.andapps071.TestPlaylists.P;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the screens drive it: commands handed to onStartCommand as the system would,
 * MediaPlayer played by Robolectric's shadow, results read from its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The home screen's class name serves as the playlist id, and the notification's content
     * intent is expected to open that class.
     */
    private static final String SCREEN = HomeActivity.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Registered in startService, before any command is sent, so the first Preparing state is
     * captured.
     */
    private TestPlaylists.Broadcasts states;

    @Before
    public void startService() {
        // create() only runs onCreate; no start command reaches the service until command() calls
        // onStartCommand by hand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        states = new TestPlaylists.Broadcasts(app, P + "broadcast.STATE_CHANGED");
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /** A remote track the shadow player can play, lasting durationMs. */
    private static String track(String name, int durationMs) {
        String uri = "http://127.0.0.1/" + name + ".mp3";
        // MediaInfo takes the duration and the preparation delay, both in milliseconds; a zero
        // delay means preparing needs no virtual time to pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return uri;
    }

    private void command(String action, int track) {
        // Commands that do not choose a track pass -1 as TRACK_INDEX.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", track), 0, 1);
        // Runs the main-looper tasks already due without advancing virtual time, so a zero-delay
        // prepare completes but no track reaches its end.
        ShadowLooper.idleMainLooper();
    }

    private List<String> stateNames() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : states.received) {
            names.add(intent.getStringExtra(P + "extra.STATE"));
        }
        // Clearing here means the next call returns only the states broadcast after this one.
        states.received.clear();
        return names;
    }

    @Test
    public void playsPausesResumesMovesAndStops() {
        Playlist list = TestPlaylists.remote(SCREEN, track("a", 3000), track("b", 3000), track("c", 3000));
        service.setPlaylist(list);
        TestPlaylists.Broadcasts log = new TestPlaylists.Broadcasts(app, P + "broadcast.TRACK_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.POSITION_CHANGED");

        // Index 1 is the second track, which the now-playing text shows one-based as Track 2.
        command(service.getPlayAction(), 1);
        assertEquals(asList("Preparing", "Playing"), stateNames());
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED"), log.names());
        assertEquals("Track 2", log.received.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(3000, service.getDuration());
        assertTrue(service.isStreaming());
        // The foreground notification must reopen SCREEN and mark its intent as coming from the
        // notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Resuming after a pause gives Playing with no new Preparing, unlike a change of track.
        command(service.getPauseAction(), -1);
        command(service.getPlayAction(), 1);
        assertEquals(asList("Paused", "Playing"), stateNames());
        // From index 1, next moves to 2; the two prev commands then step back through 1 to 0, and
        // each of the three moves prepares again, giving three Preparing and Playing pairs.
        command(service.getNextAction(), -1);
        assertEquals(2, list.getCurrentIndex());
        command(service.getPrevAction(), -1);
        command(service.getPrevAction(), -1);
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), stateNames());

        // Stop clears the current item, leaves the foreground and stops the service itself.
        command(service.getStopAction(), -1);
        assertEquals(asList("Stopped"), stateNames());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPauseWhileTheTrackPreparesKeepsItPaused() {
        String uri = "http://127.0.0.1/slow.mp3";
        // A 1000 ms preparation delay keeps the track preparing: the pause lands at 300 ms and the
        // following idle passes the 1000 ms mark, yet the state must stay Paused.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 1000));
        service.setPlaylist(TestPlaylists.remote(SCREEN, uri));

        command(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        command(service.getPauseAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(asList("Preparing", "Paused"), stateNames());
        assertFalse(service.isPlaying());

        // A play with -1 resumes the track that is already prepared, so only Playing follows.
        command(service.getPlayAction(), -1);
        assertEquals(asList("Playing"), stateNames());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePreparedSendsError() {
        // No media info is registered for this uri, so the shadow player cannot prepare it.
        service.setPlaylist(TestPlaylists.remote(SCREEN, "http://127.0.0.1/unknown.mp3"));
        TestPlaylists.Broadcasts errors = new TestPlaylists.Broadcasts(app, P + "broadcast.ERROR");

        command(service.getPlayAction(), 0);

        // The message names the track by its one-based title, Track 1 for index 0.
        assertEquals("Unable to play Track 1", errors.last().getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(asList("Preparing", "Stopped"), stateNames());
        assertTrue(service.isStopped());
    }

    @Test
    public void completedTracksAdvanceByTheRepeatMode() {
        // Two 1000 ms tracks with ALL_TRACKS: starting at index 1, that track ends at 1000 ms of
        // virtual time and play wraps to index 0 before the 1500 ms idle is over.
        Playlist list = TestPlaylists.remote(SCREEN, track("a", 1000), track("b", 1000));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(list);

        command(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, list.getCurrentIndex());
        // Under ONE_TRACK, track 0 (started near 1000 ms) ends near 2000 ms during the next idle
        // and restarts itself, so the index stays 0 and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With repeat OFF, next moves to index 1; when that last track ends there is nothing to
        // advance to, so a fourth Preparing and Playing pair is followed by Stopped and the index
        // becomes -1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getNextAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(-1, list.getCurrentIndex());
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), stateNames());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerAndPlaysIt() throws Exception {
        // Saved under the file name that the 232590 manager is asked to load below.
        new Playlist.PlaylistLoader(TestPlaylists.remote(SCREEN, track("a", 3000), track("b", 3000)))
                .save(app, "Audio232590_playlist.json");
        Intent load = Audio232590_PlaylistManager.createLoadIntent(app, "Audio232590_playlist.json");
        // The play carries the playlist id, a title and a PendingIntent that loads the saved
        // playlist, while the service has no playlist set.
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN).putExtra(P + "extra.TITLE", "Track 2")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(play, 0, 1);
        // The title extra already shows in the notification before any playlist is loaded.
        assertEquals("Track 2", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        // Robolectric records a started service instead of running it, so the test reads the sent
        // load intent back and hands it to a manager itself.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Robolectric.buildService(Audio232590_PlaylistManager.class).create().get().onHandleIntent(sent);
        // Lets the service handle the manager's result on the main looper, after which it must
        // hold the loaded playlist at index 1 and be playing.
        ShadowLooper.idleMainLooper();

        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackInTheOfflineCachePlaysFromItsFile() {
        String uri = "http://127.0.0.1/cached.mp3";
        String path = app.getFilesDir() + "/cached.mp3";
        // Media info is registered only for the local path, so playback succeeds only if the
        // service plays the cached file instead of the remote uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(uri, path);
        cache.setFlag(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        service.setPlaylist(TestPlaylists.remote(SCREEN, uri));

        command(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The cache map is static, so it is removed here to keep later tests from playing through
        // it.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }
}
