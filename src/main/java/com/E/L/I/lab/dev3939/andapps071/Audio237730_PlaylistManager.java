package com.E.L.I.lab.dev3939.andapps071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests (load, expand,
 * save and cancel) in a service on a separate handler thread.
 */
public class Audio237730_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio237730_PlaylistManager() {
        super("Audio237730_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio237730_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a playlist built from this intent is
        // accepted however old the file is. Intents without this extra get a one-day limit
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status sent is the field value at call time, so callers set the status before
     * broadcasting. Filename and id are added only when known, so receivers must expect either to
     * be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(final String filename, final long allowedAgeMillisecs) {
        Playlist result = null;
        // This local shadows the field on purpose: it only carries a failure status out of the
        // catch blocks, and is applied once at the end so a success status set inside the try is
        // not overwritten.
        PlaylistStatus status = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled read returns null without changing the status; the caller then
                // reports CANCELLED_LOADING. A failed read throws.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return result;
                }
                // Age is measured from when reading began, so the time spent reading is not
                // counted against the file.
                long fileAge = start - this.loader.timestamp;
                // A positive limit rejects files older than the limit and files dated in the
                // future (negative age); zero or a negative limit skips the check. Example: limit
                // 86400000 and a file modified 90000000 ms before the read started gives STALE and
                // no playlist.
                if (allowedAgeMillisecs > 0 && (fileAge < 0 || fileAge > allowedAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (final FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (status != null)
            setStatus(status);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, an in-progress write is left to finish rather than being marked cancelled,
        // so a destroyed service does not abandon a file part way through.
        if (status != PlaylistStatus.SAVING) if (loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit of 86400000 ms is one day; createLoadIntent overrides it with 0,
                // which turns the check off.
                long allowedAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, allowedAgeMillisecs);

                // Cancellation is checked after loading because onStartCommand can flag it from
                // the main thread while this worker thread is still reading; a cancelled load
                // reports an error even if a playlist was produced.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status read here was set by loadPlaylist (STALE, NOT_FOUND or
                    // ERROR_LOADING).
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared current playlist is replaced only on a successful,
                        // uncancelled load, before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new list.
                        Audio237730_PlaylistManager.currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion always starts from the current shared playlist; with no playlist
                // loaded there is nothing to expand and an error is broadcast with no filename or
                // id.
                Playlist baselistPlaylist = currentPlaylist;
                if (baselistPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = baselistPlaylist.id;

                // Zero is the default for each missing resource id; passing it to getStringArray
                // will fail, so callers must supply all four ids.
                int baseMediaRCsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int baseTitleRCsId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int baseDescRCsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRCsId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing filename (null) still passes this
                // test and is rejected later in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baselistPlaylist.id);
                    return;
                } else if (baselistPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(baselistPlaylist.id,
                                baselistPlaylist.name);
                        if (this.expander != null) {
                            String[] mediaFileNames = res.getStringArray(baseMediaRCsId);
                            String[] titles = res.getStringArray(baseTitleRCsId);
                            String[] descriptions = (res != null ?
                                    res.getStringArray(baseDescRCsId) : null);
                            String[] trackTypes = (res != null ?
                                    res.getStringArray(trackTypesRCsId) : null);
                            // Metadata is copied from the base playlist so the expanded list keeps
                            // its description, author, category and artwork.
                            this.expander.description = baselistPlaylist.description;
                            this.expander.author = baselistPlaylist.author;
                            this.expander.category = baselistPlaylist.category;
                            this.expander.artwork = baselistPlaylist.artwork;
                            newPlaylist = this.expander.expand(mediaFileNames,
                                    titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the base playlist, not the new one; the new list becomes
                    // current only below.
                    AudioService.onPlaylistExpanded(baselistPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio237730_PlaylistManager.currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // After a save the final status is SAVED or ERROR_SAVING instead of
                        // EXPANDED.
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio237730_PlaylistManager.currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching the loader. The loader
     * field is replaced by a writing loader so onDestroy and a cancel request can reach the write
     * in progress.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        IOException localException = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                localException = e;
            }
            // Reached only when save threw, since the success path returns inside the try.
            localException.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param status the status to set
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor editor = sPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that does not match a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sPrefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sPrefs != null && sPrefs.contains(STATUS))
            status = PlaylistStatus.valueOf(sPrefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as saving here, and also as loading in isLoading, so an expansion is
     * reported as busy by both checks.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio237730_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio237730_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio237730_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio237730_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.";
    }

    /**
     * Name of the shared preferences file holding the last known status.
     */
    private final static String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager";

    /**
     * Action aimed at loading a playlist. Additional intent parameters maybe added to carry the
     * paramaters required by the load operation.
     */
    public final static String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.action.LOAD";

    /**
     * Action aimed at expanding a playlist. Additional intent parameters maybe added to carry the
     * paramaters required by the expand operation.
     */
    public final static String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.action.EXPAND";

    /**
     * Action aimed at saving a playlist. Additional intent parameters maybe added to carry the
     * paramaters required by the save operation.
     */
    public final static String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.action.SAVE";

    /**
     * Action aimed at cancelling any ongoing operation.
     */
    public final static String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.action.CANCEL";

    /**
     * Parameter used in intents to carry the filename of a playlist to be loaded from or
     * saved to.
     */
    public final static String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME";

    /**
     * Parameter used in intents to carry a resource identifier for a string array with the
     * media files of the items included in the playlist
     */
    public final static String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Parameter used in intents to carry a resource identifier for a string array with the
     * titles of the items included in the playlist
     */
    public final static String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Parameter used in intents to carry a resource identifier for a string array with the
     * descriptions of the items included in the playlist
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra" +
            ".DESCRIPTIONS_RES_ID";

    /**
     * Parameter used in intents to carry a resource identifier for a string array with the
     * track types of the items included in the playlist
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra" +
            ".TRACK_TYPES_RES_ID";

    /**
     * Parameter used in intents to carry the status of the playlist being currently operate on
     */
    public final static String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS";


    /**
     * Parameter used in intents to carry the maximum age of a file beyond which the playlist is
     * assumed to be outdated
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra" +
            ".MAX_AGE_MILLISECS";


    /**
     * Parameter used in intents to carry the identifier of the playlist being currently operate
     * on
     */
    public final static String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Parameter used in intents to request saving the playlist once it has been expanded
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra" +
            ".SAVE_AFTER_EXPANDING";

    /**
     * Result broadcast by this service when the current playlist has been loaded from disk
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast" +
            ".PLAYLIST_LOADED";

    /**
     * Result broadcast by this service when the current playlist could not be loaded from disk
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast" +
            ".PLAYLIST_NOT_LOADED";

    /**
     * Result broadcast by this service when the current playlist has been expanded
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast" +
            ".PLAYLIST_EXPANDED";

    /**
     * Result broadcast by this service when the current playlist has been saved
     */
    public final static String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast" +
            ".PLAYLIST_SAVED";

    /**
     * Result broadcast by this service when an operation failed or was cancelled
     */
    public final static String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps071.Audio237730.PlaylistManager.broadcast.ERROR";

    public final static String STATUS = "STATUS";

}
