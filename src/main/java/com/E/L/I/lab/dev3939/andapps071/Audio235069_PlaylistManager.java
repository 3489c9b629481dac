/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the resulting playlist in a static field that later intents and other classes share. A
 * load reads a stored playlist through a PlaylistLoader and accepts it only if its timestamp is
 * within the max age. An expand builds a new playlist from four string-array resources plus the
 * current playlist's id, name and metadata, and may then save it; a save writes the current
 * playlist. Each status change goes through setStatus, which keeps it in a field and in shared
 * preferences so getStatus and the is* helpers can read it; outcomes go out as local broadcasts.
 * Cancel intents are handled in onStartCommand, so they can flag the loader or expander while the
 * worker thread is still busy.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving {@link Playlist}s in the background.
 * 
 * Status of operations is sent via intent broadcasts using the local
 * broadcast manager and is also saved in shared preferences.
 */
public class Audio235069_PlaylistManager extends IntentService {

	/**
	 * IntentService requires a no-argument constructor; the name passed up labels its worker
	 * thread.
	 */
	public Audio235069_PlaylistManager() {
		super("Audio235069_PlaylistManager");
	}

	/**
	 * Mirrors the value setStatus last wrote to shared preferences; error and not-loaded
	 * broadcasts report it by name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so a playlist produced by one intent outlives the service instance and is visible to
	 * later intents and to getCurrentPlaylist; expand and save both take it as their input.
	 */
	private static Playlist currentPlaylist;
	// Used to allow long running loading/saving/expanding to be cancelled.
	// These are created in worker thread onHandleIntent
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// Set true when cancellation of the intent received
	private volatile boolean cancelled;
	// LocalBroadcastManager
	private LocalBroadcastManager broadcaster;

	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps071.Audio235069.PlaylistManager";

	// Intents that can be sent to this service

	// path/URI and maxage parameters are supplied in the intent
	public static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps071.Audio235069.PlaylistManager.action.LOAD";
	// Resource id parameters etc. are supplied in the intent
	public static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps071.Audio235069.PlaylistManager.action.EXPAND";
	// name of file to save playlist to supplied in the intent
	public static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps071.Audio235069.PlaylistManager.action.SAVE";
	// Co-operatively cancels ongoing loading or expanding/saving
	public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps071.Audio235069.PlaylistManager.action.CANCEL";

	// Parameters that may be supplied with intents
	private static final String PLAYLIST_MANAGER_EXTRA = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra";
	// For load: the path/URI of the file to be loaded
	// For save: the name of the file to be saved
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA + ".FILENAME";
	// For load: maximum age of the stored playlist in milliseconds
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA + ".MAX_AGE_MILLISECS";
	// For status text
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA + ".STATUS";
	// For playlist items resource id
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA + ".DESCRIPTIONS_RES_ID";
	// For track types resource id
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA + ".TRACK_TYPES_RES_ID";
	// Id of the playlist concerned
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA + ".PLAYLIST_ID";
	// For saving the expanded playlist
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA + ".SAVE_AFTER_EXPANDING";

	// Intent broadcasts sent

	// indicates that loading, expanding or saving failed or was cancelled
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	// broadcast after a successful save
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	// broadcast after a successful load
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	// broadcast after an unsuccessful load
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// broadcast after a an expansion has been done
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	// called from within current process
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
		// accepted whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio235069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every path that reports an outcome sends
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING a running save is left to finish; otherwise a loader that is
		// still loading or saving is flagged cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String extrafilename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (extrafilename != null && !"".equals(extrafilename)) {
					playlist = loadPlaylist(extrafilename, maxAge);
					// A cancel can arrive through onStartCommand while loadPlaylist runs, so the
					// flags are checked after it returns; a cancelled load reports
					// CANCELLED_LOADING and drops any playlist it produced.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extrafilename, null);
						return;
					}
				} else {
					// A null or empty filename fails at once, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extrafilename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist, and it does so
						// before the broadcast, so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, extrafilename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(result);
					}
					return;
				} else {
					// Reached when loadPlaylist returned null without a cancellation; the status
					// extra carries whatever state it left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, extrafilename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left; with none, it fails with ERROR_EXPANDING and no id in
				// the broadcast.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String id = oldPlaylist.id;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the boolean extra and a filename that is not empty;
					// a null filename passes this test but is then refused by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion starts aborts without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field rather than a local so onStartCommand and
							// onDestroy can cancel it from the main thread.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] types = resources.getStringArray(typesResourceId);
								// Metadata that the arrays do not supply is copied from the old
								// playlist, so the expanded one keeps its id, name, description,
								// category, author and artwork.
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.artwork = oldPlaylist.artwork;
								playlist = expander.expand(files, titles, descriptions, types).build();
							} else
								playlist = null;
						} else
							playlist = null;
					} else
						playlist = null;
					// expander.cancel() may have been called from onStartCommand during expand();
					// the built playlist is then discarded and the old id is reported.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(result);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// listeners see PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
						// error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is reached in the queue;
				// with none, savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent sees intents
		// only in queue order, so a cancel can reach work already in progress.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which makes onDestroy run its own cancellation checks.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Succeeds only with a playlist and a non-empty filename and no IOException, storing SAVED and
	 * broadcasting the filename; every other path falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so onStartCommand can flag it cancelled; onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status comes from the field, so callers set it first; filename and id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String extraFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (extraFilename != null)
			intent.putExtra(EXTRA_FILENAME, extraFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Age is now minus the stored timestamp. Example: stored at 1,000, now 5,000,
				// maxAge 3,000 gives age 4,000, which is over 3,000, so status becomes STALE and
				// null is returned.
				long storeTime = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load throws nothing and leaves status at LOADING, with
				// null returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadingAge = storeTime - loader.timestamp;

					// maxAge of 0 or less accepts any age; otherwise a negative age, from a
					// timestamp later than now, is rejected like a stale one.
					if (maxAge <= 0 || (loadingAge >= 0 && loadingAge <= maxAge)) {
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Failed to load
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads what setStatus persisted, so any component can ask, with or without a running
		// service instance.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static because the broadcast constants call it while the class is being initialised.
	 */
	public static String getPackagePrefix() {
		return "com.E.L.I.lab.dev3939.andapps071.Audio235069.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the neighbouring helpers, this reads the persisted status, not the service's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The field is set first so broadcasts built right after read the new value; commit() writes
	 * synchronously, so getStatus sees it once this returns.
	 */
	private void setStatus(PlaylistStatus toStatus) {
		status = toStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
