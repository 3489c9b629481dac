/*
 * Bound and started music player that holds one playlist at a time. Start intents carry the play,
 * pause, stop, previous and next actions. A PLAY for a playlist not yet held records it as
 * pending, goes foreground and fires the playlist's load intent; the list arrives later through
 * onPlaylistLoaded on the main thread. Each track plays from the app's assets, from the offline
 * cache when the cache map holds it flagged, or from its uri. State changes are copied to the
 * playlist and broadcast locally; completion advances the playlist, and a failure stops the
 * service.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer, in the foreground while it has a track. The
 * screens bind to it and send it play, pause, stop, previous and next intents; it reports every
 * change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared. Paused and Playing mean a prepared player
     * exists, and Stopped means none.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Every startForeground call uses this id, so each track replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 232590;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' calls from their worker threads. */
    private static volatile AudioService instance;

    /** Start offset in ms of the next track played; used once. */
    public int startPosition;

    /**
     * The static callbacks post their work to this main-thread handler, so fields change on the
     * same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * Set by a PLAY that waits for its playlist, and cleared when adoptLoaded starts it.
     */
    private boolean autoStart;
    /**
     * Set when the playlist's source was expanded. adoptLoaded then takes the reloaded copy, and
     * setPlaylist clears the flag.
     */
    private boolean playlistStale;
    /**
     * Records a PAUSE that came during preparation; onPrepared consumes it and leaves the track
     * paused instead of starting.
     */
    private boolean pauseWhenPrepared;
    private String pendingPlaylistId;
    private int pendingTrack;
    /**
     * Taken from the last PLAY that had to load a playlist. It is fired again when that playlist
     * goes stale, and forgotten once cancelled.
     */
    private PendingIntent loadIntent;

    /**
     * Reposts itself every 1000 ms while the state is Playing and ends by itself afterwards.
     * setState and releasePlayer remove it first, so only one copy runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                send(new Intent("com.E.L.I.lab.dev3939.andapps071.broadcast.POSITION_CHANGED")
                        .putExtra("com.E.L.I.lab.dev3939.andapps071.extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A playlist manager loaded p: play it if a PLAY waits for it, or refresh a stale copy. */
    public static void onPlaylistLoaded(final Playlist p) {
        // The field is read once, so the null check and the post use the same instance; nothing
        // happens when no service runs.
        final AudioService service = instance;
        if (service != null && p != null) {
            // Managers call from worker threads, so the work moves to the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptLoaded(p);
                }
            });
        }
    }

    /** A playlist manager expanded the list source: the service's copy of it is out of date. */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = instance;
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.markStale(source);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Drops the ticker and any queued adoptLoaded or markStale, so none of them runs on a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // A null intent matches no action and does nothing. START_NOT_STICKY keeps the system from
        // restarting the service by itself after it is killed.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE on a playing track pauses at once. During preparation it is deferred to
            // onPrepared, and otherwise it is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            stop(true);
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        final int index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.extra.TRACK_INDEX", -1);
        final String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_ID");
        // A different playlist id waits for loading: with playlist A held, a PLAY of B track 3
        // stores B and 3 and plays once B arrives. A paused player resumes when no index is given
        // or the index holds the paused item. With no index the current track plays, or track 0
        // when the current index is negative. Otherwise the given index plays.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // The list is not here yet: its manager loads it and calls onPlaylistLoaded.
            pendingPlaylistId = id;
            pendingTrack = index;
            autoStart = true;
            loadIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYLIST_LOAD_INTENT");
            // Goes foreground at once with the title from the intent, before any track is known.
            startForeground(NOTIFICATION_ID, buildNotification(id,
                    intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.TITLE")));
            sendLoadIntent();
        } else if (state == PlayerState.Paused
                && (index < 0 || AudioItem.areSame(playlist.getItem(index), currentItem))) {
            if (startPosition > 0) {
                // A set startPosition applies to this resume and is then cleared, so it is used
                // once.
                player.seekTo(startPosition);
            }
            startPosition = 0;
            player.start();
            setState(PlayerState.Playing);
        } else if (index < 0 && playlist != null) {
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        } else {
            playTrack(index);
        }
    }

    private void sendLoadIntent() {
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent is forgotten, so later reload requests skip it.
                loadIntent = null;
            }
        }
    }

    private void adoptLoaded(Playlist p) {
        // A waiting PLAY for this playlist id comes first: the list is adopted and its pending
        // track plays, or track 0 for -1. Otherwise a fresh copy of a stale playlist replaces the
        // old one, and any other loaded list is ignored.
        if (autoStart && p.id.equals(pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            setPlaylist(p);
            playTrack(Math.max(pendingTrack, 0));
        } else if (playlistStale && p.isSamePlaylist(playlist)) {
            // The current item's index in the new copy is set first, so the same track stays
            // current; setPlaylist keeps playing because it is the same playlist.
            p.setCurrentIndex(p.indexOf(currentItem));
            setPlaylist(p);
        }
    }

    private void markStale(Playlist source) {
        // Only the playlist being played is marked. The load intent asks its manager to reload it,
        // and the result comes back through onPlaylistLoaded.
        if (source.isSamePlaylist(playlist)) {
            playlistStale = true;
            sendLoadIntent();
        }
    }

    private void playTrack(int index) {
        // With no playlist, or no item at the index, the service stops.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop(true);
            return;
        }
        // The previous player is released first, which also stops the position ticker.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        startForeground(NOTIFICATION_ID, buildNotification(playlist.id, item.title));
        // A PAUSE meant for the previous track must not pause the new one.
        pauseWhenPrepared = false;
        setState(PlayerState.Preparing);
        send(new Intent("com.E.L.I.lab.dev3939.andapps071.broadcast.TRACK_CHANGED"));
        send(new Intent("com.E.L.I.lab.dev3939.andapps071.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.E.L.I.lab.dev3939.andapps071.extra.NOW_PLAYING_TEXT", item.title));
        try {
            if (item.isAsset()) {
                // Asset tracks are looked up under the playlist's folder. Folder music and uri
                // a.mp3 open music/a.mp3, and an empty folder opens a.mp3.
                final AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The caller owns the descriptor, and MediaPlayer no longer needs it once
                    // setDataSource has returned.
                    fd.close();
                }
            } else if (cachedPath(item) != null) {
                player.setDataSource(cachedPath(item));
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure while setting the source stops the service and broadcasts the error.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A deferred PAUSE leaves the player prepared but not started. startPosition is kept for
        // the resume in play.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlayerState.Paused);
            return;
        }
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist chooses the next index; if it has no item there, playTrack stops the
        // service.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail(currentItem);
        return true;
    }

    /** Stops, then tells the screens which track could not be played. */
    private void fail(AudioItem item) {
        stop(true);
        // The message names the failed track's title, or an empty title when there is no track.
        send(new Intent("com.E.L.I.lab.dev3939.andapps071.broadcast.ERROR")
                .putExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE",
                        getString(R.string.error_playing_track, item != null ? item.title : "")));
    }

    /** Stops playing; finished also ends the service once no screen is bound. */
    private void stop(boolean finished) {
        releasePlayer();
        currentItem = null;
        // Clearing the pending id makes adoptLoaded ignore a playlist that finishes loading after
        // the stop.
        pendingPlaylistId = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
        if (finished) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // Removed before posting, so at most one ticker is queued; the first position
            // broadcast goes out at once.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
        // Every state change reports PlayerType.STREAM as the player type.
        send(new Intent("com.E.L.I.lab.dev3939.andapps071.broadcast.STATE_CHANGED")
                .putExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATE", newState.name())
                .putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent) {
        // Every broadcast of the service carries CATEGORY_DEFAULT, so a receiver's filter must
        // include it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The playing notification; a tap opens the screen named by the playlist id. */
    private Notification buildNotification(String screenClass, String title) {
        // The low-importance channel is created on API 26 and later, where a notification needs
        // one.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id serves as the class name of the screen to open, and fromNotification
        // marks the launch. FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 with
        // the newest extras.
        final Intent open = new Intent().setClassName(this, screenClass).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)))
                .build();
    }

    /** Replaces the list; playback goes on only while it is the same playlist. */
    public void setPlaylist(Playlist p) {
        // Playback stops when the new list is null or a different playlist, but stop(false) keeps
        // the service alive. A fresh copy of the same playlist keeps playing.
        if (state != PlayerState.Stopped && (p == null || !p.isSamePlaylist(playlist))) {
            stop(false);
        }
        playlist = p;
        playlistStale = false;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a PLAY still waiting for its playlist starts once the list is loaded. */
    public void setAutoStart(boolean on) {
        autoStart = on;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is playing or paused, so its duration and position are known. */
    public boolean hasTrack() {
        // Both states exist only after onPrepared, so the player can be queried.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** In ms; -1 for a live stream or no track. */
    public int getDuration() {
        // A live stream reports -1 even while it plays.
        return hasTrack() && !currentItem.source.isLiveStream() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public String getCurrentTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network rather than from the app's files or the offline cache. */
    public boolean isStreaming() {
        // True only for a current non-asset track with no cached file, because a cached file plays
        // locally.
        return currentItem != null && !currentItem.isAsset() && cachedPath(currentItem) == null;
    }

    /** The offline cache's file of a track, or null when the cache has none. */
    private static String cachedPath(AudioItem item) {
        // The cache map registered under audio_cache.dat, which is null until loaded. Only
        // flagged, fully downloaded entries give a path.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        return cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getItemPath(item.uri) : null;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Stored on the playlist and ignored without one; the getters fall back to OFF and
            // SEQUENTIAL.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These action strings must match the actions the screens put on their start intents.
        return "com.E.L.I.lab.dev3939.andapps071.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.E.L.I.lab.dev3939.andapps071.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.E.L.I.lab.dev3939.andapps071.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.E.L.I.lab.dev3939.andapps071.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.E.L.I.lab.dev3939.andapps071.audio.action.NEXT";
    }
}
