/*
 * Handles three queued requests on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it. The static
 * currentPlaylist links the steps: a load sets it, an expand reads it and replaces it with the
 * expanded list, and a save writes it out. Each step records its progress with setStatus in
 * SharedPreferences, so the static status queries can read it from any component. Results go out
 * as local broadcasts, which is why broadcaster must be set in onCreate before any intent is
 * handled. A cancel intent is caught in onStartCommand on the main thread and sets volatile flags
 * that the worker checks after each step.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves or expands a play list.
 * <p/>
 * All events are managed by method {@link #onHandleIntent(Intent)}.
 */
public class Audio232697_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these action strings, comparing them with equals.
     */
    static final String ACTION_LOAD   = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE   = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.action.SAVE";
           /**
            * CANCEL takes effect in onStartCommand. The intent is still passed on to the queue,
            * but onHandleIntent does nothing with it.
            */
           static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME                  = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID              = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID             = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID        = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra that defaults to false. It only takes effect when the filename extra is not
     * the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds. If it is missing, ONE_DAY_MILLISEC is used; a value of 0 or less
     * turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS         = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID               = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the name of the status enum in the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    static final String EXTRA_STATUS                   = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in the same process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED     = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.broadcast.ERROR";

    // SharedPreferences custom file and key names
    private static final String STATUS_FILE_KEY       = "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus name written by setStatus, and getStatus
     * parses it back.
     */
    private static final String STATUS_KEY            = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
     */
    private static final long   ONE_DAY_MILLISEC      = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives each service instance. It is read by the EXPAND and SAVE handlers and
     * replaced by a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean                    cancelled      = false;
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * In-memory copy of the last status that was set. broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus             status         = PlaylistStatus.UNKNOWN;
    /**
     * Null until onCreate runs. Every broadcast path dereferences it.
     */
    private          LocalBroadcastManager      broadcaster;

    //////////////////////////////////////////////////////////////////////////////////
    public Audio232697_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio232697_PlaylistManager");
    }


    //////////////////////////////////////////////////////////////////////////////////
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        // Builds an explicit intent that targets this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio232697_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 here, rather than leaving the extra out (which would mean one day), turns off
        // the staleness check for loads started this way.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads a play list.
     *
     * @param filename    the filename of the play list
     * @param maxAgeMillis maximum number of milliseconds the play list may be old,
     *                    starting from the time it was last modified
     *
     * @return            the loaded play list, or null
     */
    private Playlist loadPlaylist(final String filename,
                                     final long maxAgeMillis) {
        Playlist  result  = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent in load() does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure this returns null without changing the status, so it stays
                // LOADING as set by onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                else {
                    // Example: now = 100,000,000 and timestamp = 20,000,000 give an age of
                    // 80,000,000. That is under the 86,400,000 default, so the file counts as
                    // fresh.
                    final long age = (now - loader.timestamp);
                    // A negative age, meaning a timestamp in the future, is also treated as stale
                    // whenever a maximum age is set.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // maxAgeMillis > 0: play list older than max age
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to record NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    //////////////////////////////////////////////////////////////////////////////////
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // Returns UNKNOWN when no status has been saved yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException on a string that is not an enum name. Only
            // setStatus writes this key, and it stores status.name().
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////
    public static String getActionPrefix()
    {
        // Matches the start of the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys,
        // which have a different prefix.
        return "com.E.L.I.lab.dev3939.andapps071.Audio232697.PlaylistManager.";
    }


    //////////////////////////////////////////////////////////////////////////////////
    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the playlist that the next EXPAND or SAVE request works on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
            // is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel in onStartCommand now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the shared error path below.
                return;
            }
            catch (final IOException e) {
                // Control falls out of the if block to the ERROR_SAVING status and error
                // broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves out that extra.
        broadcastError(filename, null);
    }


    //////////////////////////////////////////////////////////////////////////////////
    private void setStatus(final PlaylistStatus status)
    {
        // commit() writes synchronously, so the new status is readable through getStatus as soon
        // as this returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(STATUS_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the last status set, for example CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    //////////////////////////////////////////////////////////////////////////////////
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    //////////////////////////////////////////////////////////////////////////////////
    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the saved status rather than the instance field, so it works without a reference
        // to the running service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    //////////////////////////////////////////////////////////////////////////////////
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        // True while a load or an expand has set its status and not yet moved it on to a final
        // state.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    //////////////////////////////////////////////////////////////////////////////////
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        // Used to tell whether a save or an expand is under way, based on the saved status.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    // Override android.app.Service method(s)
        @Override
        public void onCreate()
        {
            super.onCreate();

            // Must be assigned here, because onHandleIntent broadcasts on every path and runs only
            // after onCreate.
            broadcaster = LocalBroadcastManager.getInstance(this);
        }


        @Override
        public void onDestroy()
        {
            // If a save is running, its loader is not marked cancelled, so the write can finish.
            if (status != PlaylistStatus.SAVING) {
                if (loader != null && (loader.isLoading() || loader.isSaving())) {
                    loader.state    = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                }
            }

            // Stops an expansion that is still pending or running when the service is torn down.
            if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }

            super.onDestroy();
        }


    // Override android.app.IntentService method(s)
        @Override
        protected void onHandleIntent(final Intent intent)
        {
            // IntentService delivers intents here one at a time on its worker thread, in the order
            // they were queued.
            if (intent != null) {
                final String action = intent.getAction();

                // Load play list
                if (ACTION_LOAD.equals(action)) {
                    // LOADING is set before the filename is checked, so a missing filename moves
                    // straight to ERROR_LOADING.
                    setStatus(PlaylistStatus.LOADING);
                    final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // If the extra is missing, the age limit defaults to one day; buildLoadIntent
                    // sets it to 0 instead.
                    final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISEC);
                    if (filename != null && !"".equals(filename)) {
                        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // A cancel that arrives during the load wins over its result. The expander
                        // checked here may be left over from an earlier EXPAND handled by this
                        // instance.
                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intent2);
                            }
                        }
                        else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING if the loader reported a failure.
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent2);
                        }
                        return;
                    }
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Expand play list
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Works on a snapshot, so a setCurrentPlaylist call during the expansion does
                    // not change which playlist is expanded.
                    final Playlist originalPlaylist = currentPlaylist;
                    if (originalPlaylist != null) {
                        final String originalPlaylistId = originalPlaylist.id;
                        // Missing ids default to 0. Each id must name a string-array resource,
                        // otherwise getStringArray throws Resources.NotFoundException.
                        final int filesId             = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesId            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename         = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes the empty check. If the flag is true,
                        // savePlaylist then rejects it, and the request ends in ERROR_SAVING after
                        // EXPANDED.
                        final boolean saveExpandedPlaylist = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        final Playlist expandedPlaylist;
                        // A cancel that arrived before this point skips the expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                            expandedPlaylist = null;
                            return;
                        }
                        else {
                            if (originalPlaylist != null) {
                                final Resources resources = getResources();
                                if (resources != null) {
                                    // The new expander keeps the original id and name and copies
                                    // the other metadata fields before it expands.
                                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                    if (expander != null) {
                                        final String[] files        = resources.getStringArray(filesId);
                                        final String[] titles       = resources.getStringArray(titlesId);
                                        final String[] descriptions = resources.getStringArray(descriptionsId);
                                        final String[] trackTypes   = resources.getStringArray(trackTypesId);
                                        expander.description = originalPlaylist.description;
                                        expander.artwork = originalPlaylist.artwork;
                                        expander.author = originalPlaylist.author;
                                        expander.category = originalPlaylist.category;
                                        // The four arrays are handed to expand in the order files,
                                        // titles, descriptions, track types.
                                        expandedPlaylist  = expander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                    else {
                                        expandedPlaylist = null;
                                    }
                                }
                                else {
                                    expandedPlaylist = null;
                                }
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        // A cancel during the expansion discards any result, and currentPlaylist
                        // stays as it was.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                            return;
                        }
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist, before currentPlaylist
                            // is replaced with the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent intent2  = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(intent2);
                            }
                            // Saving runs after the EXPANDED broadcast, so the final saved status
                            // is SAVED or ERROR_SAVING, not EXPANDED.
                            if (saveExpandedPlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                        return;
                    }
                    // Reached when no playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Save play list
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }

                // Cancel is handled in onStartCommand
                if (ACTION_CANCEL.equals(action)) {
                }
            }
        }


        // Override android.app.Service method(s)
        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId)
        {
            // Runs on the main thread even while the worker is busy, which lets a cancel reach the
            // operation in progress.
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    // The flag belongs to this instance only; a service instance created after
                    // stopSelf starts with it false.
                    cancelled = true;
                    if (loader != null) {
                        loader.state   = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    stopSelf();
                }
            }
            return super.onStartCommand(intent, flags, startId);
        }
}
