/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and progress is recorded in a PlaylistStatus kept
 * both in a field and in a private SharedPreferences file. Callers build request intents
 * (createLoadIntent for LOAD) and query the persisted status through the static readStatus
 * helpers. A successful load or expand is published in the static currentPlaylist, which EXPAND
 * and SAVE then take as input. A CANCEL intent is acted on in onStartCommand on the main thread,
 * and the worker checks the flags and objects it sets after each long step.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio232668_PlaylistManager extends IntentService {

    /**
     * Request actions accepted by onHandleIntent; they share the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; they use the same prefix as the request actions.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, without the Audio232668 segment, so
     * getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS";

    /**
     * Status is persisted under this file and key so readStatus can report progress to callers
     * that do not hold the service instance.
     */
    private static final String SHARED_PREFS_FILE_NAME = "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Shared by all instances and the static helpers: set after a successful load or expand, and
     * read as the input to EXPAND and SAVE. Unlike the fields below, it is not volatile.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set, every later LOAD and
     * EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader or expander currently in use, so the main thread can cancel it from
     * onStartCommand or onDestroy while the worker is inside it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would get one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio232668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    public Audio232668_PlaylistManager() {
        super("Audio232668_PlaylistManager");
    }

    /**
     * Matches the action and broadcast constants above, but not the extra keys.
     */
    public static String getActionPrefix() { return "com.E.L.I.lab.dev3939.andapps071.Audio232668.PlaylistManager."; }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored string is parsed with
     * PlaylistStatus.valueOf, so it has to be a name that setStatus wrote.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each of these helpers rereads preferences, so they reflect the last setStatus from any
     * instance, including one that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playlistIn) {
        currentPlaylist = playlistIn;
    }

    /**
     * Updates the field, then commits synchronously, so a readStatus call made after setStatus
     * returns already sees the new value.
     */
    private void setStatus(final PlaylistStatus statusIn) {
        status = statusIn;
        final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, statusIn.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be partway through a request on the
        // worker thread. The cancel flag and cancel calls set here are what the worker later
        // checks. The CANCEL intent is still passed to super and queued, and onHandleIntent
        // ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, a busy loader is left alone, so destroying the service does
        // not mark an in-progress save as cancelled; a loader that is still loading is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // carries the filename extra only for the empty string.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals sends the request to CANCELLED_LOADING, even
                    // if a playlist was built.
                    if (! cancelled && (playlistLoader == null || ! playlistLoader.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra tells receivers why loading failed: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
                            // failure without throwing.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds a new playlist from currentPlaylist plus four string-array
                // resources; with no current playlist it fails at once with ERROR_EXPANDING.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    // Each id defaults to 0 when its extra is absent, and 0 names no resource, so
                    // callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save, but a null one does not; in
                    // that case savePlaylist reports ERROR_SAVING after the expansion has already
                    // succeeded.
                    final boolean saveAfterExpanding = ("".equals(filename))
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Resources resources;
                    // A CANCEL received earlier by this instance stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        playlist = null;
                        resources = getResources();
                        if (resources != null) {
                            // The expander keeps the original id and name and is given the
                            // original description, artwork, author and category. It is stored in
                            // the field so a CANCEL can reach it during expand.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                final String [] files = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.category = originalPlaylist.category;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked after building, so a cancel during expand
                    // discards the built playlist.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the original playlist, not the expanded one, and
                        // is called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs synchronously inside the same request. It moves the status
                        // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast
                        // after EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed loader also yields null and leaves the status at LOADING. The new loader
     * is stored in the field before load, so a CANCEL can mark it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (! playlistLoader.isCancelled()) {
                    if (! playlistLoader.hasFailed()) {
                        final long playlistAge = now - playlistLoader.timestamp;
                        // a non-positive maximum age disables the staleness check
                        if (maxAgeInMillisecs > 0) {
                            // Example: with the one-day default of 86,400,000 ms and a file
                            // timestamp two days old, the age is 172,800,000, which exceeds the
                            // limit, so the status becomes STALE. A timestamp later than now gives
                            // a negative age and is treated as stale too.
                            if (playlistAge < 0 || playlistAge > maxAgeInMillisecs) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a non-null playlist with a non-empty filename can succeed, and success returns right
     * after the SAVED broadcast. Every other path, including an IOException, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        final Playlist.PlaylistLoader loader;
        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a later CANCEL or onDestroy acts on this save's
            // loader rather than on any earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            loader =  playlistLoader;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field, so callers must set the failure status first. The filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String sourcePlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


}
