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
 * Runs each request on one worker thread, one at a time; progress is kept in SharedPreferences so
 * other components can read it through readStatus() without binding to this service.
 */
public class Audio234360_PlaylistManager extends IntentService {
	private static final String APP_ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = "com.E.L.I.lab.dev3939.andapps071.Audio234360.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = APP_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = APP_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = APP_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = APP_ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = APP_ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/*Status extra of result intent */
	static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS";
	/** Filename extra of result intent */
	static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME";
	/** Playlist ID extra of result intent */
	static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.PLAYLIST_ID";
	/** Maximum playlist age in milliseconds extra of load intent */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Resource ID for a string array containing audio files */
	static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID for a string array containing audio file titles */
	static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID for a string array containing audio track descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID for a string array containing audio track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** True = Save playlist after expanding */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the loaded playlist outlives this service instance, which is destroyed once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/** Status of current playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set from onStartCommand() on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public Audio234360_PlaylistManager() {
		super("Audio234360_PlaylistManager");
	}

	public static String getActionPrefix() {
		return APP_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Create an Intent to load the current playlist
	 * @param context A Context object (e.g. the calling Activity)
	 * @param filename File containing a list of audio URLs or other data
	 * @return Intent to be passed to startService()
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio234360_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist() accept the file however old it is; without this
		// extra onHandleIntent() would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load current playlist from a file if it is less than maxAge milliseconds old
	 * @param filename Name of file containing current playlist
	 * @param maxAge Maximum playlist age in milliseconds (if 0, always load playlist)
	 * @return Playlist object, or null playlist wasn't loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					/* Loading was cancelled or failed */
				} else {
					// Taken against the time read before load() started, so time spent loading
					// does not count towards the age.
					final long ageInMillis = now - playlistLoader.timestamp;
					// A negative age means the file's timestamp is later than now; such a file is
					// treated as stale unless maxAge is 0 or less.
					if ((maxAge <= 0) || ((ageInMillis >= 0) && (ageInMillis <= maxAge))) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service hears of the playlist here, before the manager stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read status of current playlist (saved in SharedPreferences)
	 * @param context A ContextWrapper subclass
	 * @return Status of current playlist
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_NAME,
				MODE_PRIVATE
		);
		if ((sharedPrefs != null) && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// valueOf() throws on a stored name that matches no Status constant, so renaming a
			// constant breaks reading an older saved status.
			result = PlaylistStatus.valueOf(sharedPrefs.getString(
					SHARED_PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()
			));
		}
		return result;
	}

	/**
	 * Returns true if the current playlist is being expanded
	 * @param context A ContextWrapper subclass
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the current playlist is being loaded or expanded
	 * @param context A ContextWrapper subclass
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if the current playlist is being saved or expanded
	 * @param context A ContextWrapper subclass
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Save playlist to a file
	 * @param playlist A Playlist object
	 * @param filename File to save playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty filename is rejected as well as null; the error broadcast then carries whatever
		// filename was given.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			boolean ioError = false;
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				/* Loader could not be created; nothing is saved */
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// SAVED is written before the broadcast, so a receiver that calls readStatus()
					// already sees it.
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					ioError = true;
				}
			}
			if (ioError) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Update status of current playlist (saved in SharedPreferences)
	 * @param newStatus New status of current playlist
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// Kept in the field too, because broadcastError() reports the in-memory status rather than
		// the stored one.
		status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences(
				SHARED_PREFS_NAME,
				MODE_PRIVATE
		);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so another component calling readStatus() right
				// after sees the new value.
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast status to anyone monitoring this IntentService
	 * @param filename File containing a list of audio URLs or other data, or null if none
	 * @param playlistId Playlist ID setting, or null if none
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut off; only loading is
		// cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a playlist older than one day counts as stale;
				// createLoadIntent() always passes 0 instead.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L
				);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Loader and expander cancellation both count, since either may have been
					// cancelled from onStartCommand().
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Current playlist is replaced only on a successful load, so a failed load
						// keeps the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Missing resource ids default to 0, and getStringArray(0) throws, so every
					// EXPAND request must supply all four arrays.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0
					);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0
					);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0
					);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0
					);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, in which case savePlaylist() reports
					// ERROR_SAVING after the expansion.
					final boolean saveAfterExpanding = (
							!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false)
					);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.name
								);
								if (playlistExpander != null) {
									final String[] audioUrls = resources.getStringArray(
											filesResId
									);
									final String[] audioTitles = resources.getStringArray(
											titlesResId
									);
									final String[] audioDescriptions = resources.getStringArray(
											descriptionsResId
									);
									final String[] audioTrackTypes = resources.getStringArray(
											trackTypesResId
									);
									playlistExpander.artwork = playlist.artwork;
									playlistExpander.author
											= playlist.author;
									playlistExpander.category
											= playlist.category;
									playlistExpander.description
											= playlist.description;
									Playlist.PlaylistExpander playlistMaker = playlistExpander.expand(
											audioUrls,
											audioTitles,
											audioDescriptions,
											audioTrackTypes
									);
									newPlaylist = playlistMaker.build();
								}

							}
						}
					}
					/* A cancel during expand is seen here, through the expander */
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the playlist before expansion; the expanded one becomes
						// current only on the next line.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelled in onStartCommand() */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled before queueing, since onHandleIntent() runs only after the current request
			// finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and does nothing when it reaches
		// onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}
