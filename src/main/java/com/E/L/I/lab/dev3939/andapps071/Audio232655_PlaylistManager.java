/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent action in onHandleIntent. Each job records its progress as a
 * PlaylistStatus in SharedPreferences through setStatus, so other components can poll it with
 * readStatus and the is… helpers. Results go out as local broadcasts carrying the filename or
 * playlist ID, and errors carry the current status name. A static current playlist is shared
 * across service instances: load and expand replace it, while expand and save read it. Cancel
 * requests are handled in onStartCommand on the main thread by flagging the store and expander
 * that the worker thread checks.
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
 * <p>This IntentService does background processing to load/save playlists and expand them.

 * <p>Once Intents are received to perform those tasks, this service updates a 
 * {@link PlaylistStatus} in the Preferences with the current progress of the task, whether OK or some error.  Any other components 
 * who need to know this information can read it by calling 
 * {@link #readStatus(ContextWrapper)}.  

 * <p>Events representing what is going on like loading and expanding playlists are sent to 
 * listeners using Intents sent by the broadcaster ({@link LocalBroadcastManager} instance).

 * <p><b>Note</b>: After getting the broadcast intent, it's a good idea to confirm by the playlist ID 
 * that it belongs to the playlist you expect, so you don't apply results to something unintended.
 */
public class Audio232655_PlaylistManager extends IntentService {
	
	/**
	 * Request actions use the ".action." suffix and broadcast actions use ".broadcast.", both
	 * built in the static block on the preferences name, so getActionPrefix covers all of them.
	 */
	private static final String ACTION_PLAYLIST_SAVED;
	private static final String ACTION_PLAYLIST_NOT_LOADED;
	private static final String ACTION_PLAYLIST_LOADED;
	private static final String ACTION_PLAYLIST_EXPANDED;
	private static final String ACTION_EXPAND;
	private static final String ACTION_ERROR;
	private static final String ACTION_SAVE;
	private static final String ACTION_LOAD;
	private static final String ACTION_CANCEL;

	/**
	 * Extra keys use their own prefix, which differs from the one used by the action strings.
	 */
	private final static String EXTRA_FILENAME;
	private final static String EXTRA_PLAYLIST_ID;
	private final static String EXTRA_STATUS;
	private final static String EXTRA_MAX_AGE_MILLISECS;
	private final static String EXTRA_SAVE_AFTER_EXPANDING;
	private final static String EXTRA_FILES_RES_ID;
	private final static String EXTRA_TITLES_RES_ID;
	private final static String EXTRA_DESCRIPTIONS_RES_ID;
	private final static String EXTRA_TRACK_TYPES_RES_ID;
	
	/**
	 * Static, so it outlives a single service instance; load and expand write it through
	 * setCurrentPlaylist, and save and expand read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request and never cleared, so for the rest of this instance's life,
	 * later loads report CANCELLED_LOADING and later expands report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	private final static String SHARED_PREFS_NAME;
	private final static String SHARED_PREFS_KEY_STATUS;
	/**
	 * Mirrors the last value committed to preferences; broadcastError reads it, so setStatus must
	 * run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    static {
    	SHARED_PREFS_NAME =                "com.E.L.I.lab.dev3939.andapps071.Audio232655.PlaylistManager";

        String EXTRA_PREF = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.";
        EXTRA_PLAYLIST_ID =                EXTRA_PREF + "PLAYLIST_ID";
        EXTRA_STATUS =                     EXTRA_PREF + "STATUS";
        EXTRA_FILENAME =                   EXTRA_PREF + "FILENAME";
        EXTRA_MAX_AGE_MILLISECS =          EXTRA_PREF + "MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING =       EXTRA_PREF + "SAVE_AFTER_EXPANDING";
        EXTRA_FILES_RES_ID =               EXTRA_PREF + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID =              EXTRA_PREF + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID =        EXTRA_PREF + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID =         EXTRA_PREF + "TRACK_TYPES_RES_ID";
        
        SHARED_PREFS_KEY_STATUS =          "STATUS";
    	
        ACTION_CANCEL =                    SHARED_PREFS_NAME + ".action.CANCEL";
        ACTION_EXPAND =                    SHARED_PREFS_NAME + ".action.EXPAND";
        ACTION_SAVE =                      SHARED_PREFS_NAME + ".action.SAVE";
        ACTION_LOAD =                      SHARED_PREFS_NAME + ".action.LOAD";

        String BROADCAST_PREF = SHARED_PREFS_NAME + ".broadcast.";
        ACTION_ERROR =                     BROADCAST_PREF + "ERROR";
        ACTION_PLAYLIST_SAVED =            BROADCAST_PREF + "PLAYLIST_SAVED";
        ACTION_PLAYLIST_NOT_LOADED =       BROADCAST_PREF + "PLAYLIST_NOT_LOADED";
        ACTION_PLAYLIST_LOADED =           BROADCAST_PREF + "PLAYLIST_LOADED";
        ACTION_PLAYLIST_EXPANDED =         BROADCAST_PREF + "PLAYLIST_EXPANDED";
    }
    
	public Audio232655_PlaylistManager() {
		super("Audio232655_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
	 * falls back to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio232655_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled or fails, when the file is stale, missing or
	 * unreadable; only a fresh playlist is returned, and AudioService is notified of it. For
	 * example, with a max age of 86400000 and a saved timestamp 25 hours old, the age is 90000000
	 * ms, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();

		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from when this load
				// started.
				final long currTimeMillisecs = System.currentTimeMillis();
				store.load(this, filename);
				// Returns without touching the status, so it stays LOADING until onHandleIntent
				// overwrites it.
				if (store.isCancelled() || store.hasFailed()) {
					// Loading did not complete, our job here is done
					return playlist;
				}
				long playlistAge = currTimeMillisecs - store.timestamp;
				// A negative age (a timestamp ahead of now) counts as stale unless the check is
				// turned off with a max age of 0 or less.
				if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
					playlist = store.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// Playlist was too old to be read from cache
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; otherwise it turns the enum name written by
	 * setStatus back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each helper re-reads preferences, so the answer reflects the latest committed status of any
	 * running job.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return SHARED_PREFS_NAME + ".";
	}

	/**
	 * Sets the current playlist this manager is aware of.
	 *  
	 * @param playlist The current, active playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio232655_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
	 * before any file work. Success ends with SAVED and a PLAYLIST_SAVED broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set here as well as by ACTION_SAVE because the expand path also calls this method;
		// onDestroy skips cancelling the store while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);

		// Replacing the field lets a cancel request or onDestroy reach the save now in progress.
		store = new Playlist.PlaylistLoader(playlist);

		if (store == null) {
			return;
		}

		
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Successfully saved the playlist to file
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the status is persisted before the job
	 * takes its next step.
	 */
	private void setStatus(PlaylistStatus status) {			

		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist ID are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every broadcast path uses this instance, so it must be set before any intent is handled.
	 */
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A store that is loading or saving is marked cancelled unless the status is SAVING, and a
	 * pending or running expander is cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (store != null 
					&& (store.isLoading() || store.isSaving())) {
				store.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is recorded before the filename is checked, so even a bad request briefly
			// shows as loading.
			setStatus(PlaylistStatus.LOADING);

			final String filename =         intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs =    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked first, so a playlist that loadPlaylist returned is dropped
			// and CANCELLED_LOADING wins.
			if (cancelled 
					|| (store != null && store.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				// Loading was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);			
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so a receiver that
					// calls getCurrentPlaylist sees the new one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			} else {
				// No playlist was loaded under that filename
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
				// store failed or was cancelled without an exception.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			final Playlist in = getCurrentPlaylist();
			Playlist out = null;
			String playlistId = null;
			if (in != null) {
				playlistId = in.id;
			} else {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each missing resource ID extra defaults to 0.
			final int filesResId =         intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =                 intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding =       !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				// Expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, in.id);
				return;

			} else if (in != null) {
				Resources r = getResources();
				if (r != null) {
					// Kept in the field so a cancel request arriving during expand can reach it.
					expander = new Playlist.PlaylistExpander(in.id, in.name);

					if (expander != null) {
						// The four arrays are read from the resource IDs carried by the intent and
						// handed to the expander together.
						final String[] sourceFiles =        r.getStringArray(filesResId);
						final String[] sourceTitles =       r.getStringArray(titlesResId);
						final String[] sourceDescriptions = r.getStringArray(descriptionsResId);
						final String[] sourceTrackTypes =   r.getStringArray(trackTypesResId);

						// Provide the expander with the info the playlist already has
						expander.description = in.description;
						expander.author = in.author;
						expander.category = in.category;
						expander.artwork = in.artwork;

						out = expander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
					}
				}

			}

			// Cancellation is checked after expand returns, ahead of the result, so a cancelled
			// expansion never replaces the current playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else if (out != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the input playlist, and only afterwards is the current
				// playlist replaced by the expanded one.
				AudioService.onPlaylistExpanded(in);
				if (out != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(out);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, out.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// Saving runs in the same worker call, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(out, filename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			final String filename =      intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent still reaches onHandleIntent, which does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (store != null) {
					store.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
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
