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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist management requests (load/save/expand)
 */
public class Audio237265_PlaylistManager extends IntentService {
	// actions
	private static String getActionAction()          { return getActionPrefix() + "action."; }
	/**
	 * Action strings are built from the shared prefix, so changing the prefix changes every action
	 * and any intent filter that matches them.
	 */
	private static String getActionCancel()       { return getActionAction() + "CANCEL"; }
	private static String getActionExpand()       { return getActionAction() + "EXPAND"; }
	private static String getActionLoad()         { return getActionAction() + "LOAD"; }
	private static String getActionSave()         { return getActionAction() + "SAVE"; }

	// the current playlist (i.e. the last playlist successfully loaded or expanded)
	private static Playlist                    currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread; both read these fields.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader   playlistIo;

	/**
	 * Mirrors the value written to shared preferences; broadcasts report this field, not the
	 * stored one.
	 */
	private volatile PlaylistStatus    		   status        = PlaylistStatus.UNKNOWN;
	private volatile boolean             	   cancelled;
	// broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create a new PlaylistManager service instance
	 */
	public Audio237265_PlaylistManager() {
		// The name passed to super names the worker thread used by IntentService.
		super(Audio237265_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Create an intent that can be used to invoke the load action on a new PlaylistManager
	 * instance
	 * 
	 * @param context (context to associate with the intent)
	 * @param fileName (name of the playlist file to load)
	 * 
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit component plus the load action, so onHandleIntent takes the load branch.
		Intent load = new Intent(getActionLoad(), null, context, Audio237265_PlaylistManager.class);
		load.putExtra(getExtraFileName(), fileName);
		// a max age of 0 disables the staleness check
		load.putExtra(getExtraMaxAgeMillisecs(), 0L);
		return load;
	}
	
	/**
	 * Load a new playlist from the specified file
	 * 
	 * @param filename (path name of the file to load)
	 * @param maxAge (the oldest a playlist can be in order to load it)
	 * 
	 * @return the loaded playlist, or null if the playlist could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null on every failure path (stale, not found, IO error, cancelled), which the
		// caller treats as "not loaded".
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// The time is taken before loading, so a slow read does not make the file look
				// older than it is.
				long timeNow = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					long age = timeNow - playlistIo.timestamp;
					// A negative age (file timestamp in the future) also counts as stale. Example:
					// with maxAge 86400000 and age 90000000, the status becomes STALE and null is
					// returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only here does the status become FRESH; a cancelled load leaves the
						// status as the caller set it.
						playlist = playlistIo.createPlaylist(this );
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				 setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				 // Any IO failure other than a missing file reports ERROR_LOADING.
				 setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps071.Audio237265.PlaylistManager.";
	}

	private static String getBroadcastAction() {
		return getActionPrefix() + "broadcast.";
	}

	private static String getBroadcastError() {
		return getBroadcastAction() + "ERROR";
	}

	static String getBroadcastExpanded() {
		return getBroadcastAction() + "PLAYLIST_EXPANDED";
	}

	static String getBroadcastLoaded() {
		return getBroadcastAction() + "PLAYLIST_LOADED";
	}

	private static String getBroadcastNotLoaded() {
		return getBroadcastAction() + "PLAYLIST_NOT_LOADED";
	}

	static String getBroadcastSaved() {
		return getBroadcastAction() + "PLAYLIST_SAVED";
	}

	private static String getExtraAction() {
		return "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.";
	}

	private static String getExtraDescriptionsResId() {
		return getExtraAction() + "DESCRIPTIONS_RES_ID";
	}

	private static String getExtraFileName() {
		return getExtraAction() + "FILENAME";
	}

	private static String getExtraSaveAfterExpanding() {
		return getExtraAction()  + "SAVE_AFTER_EXPANDING";
	}

	static String getExtraStatus() {
		return getExtraAction() + "STATUS";
	}

	private static String getExtraFilesResId() {
		return getExtraAction() + "FILES_RES_ID";
	}

	private static String getExtraMaxAgeMillisecs() {
		return getExtraAction() + "MAX_AGE_MILLISECS";
	}

	static String getExtraPlaylistId() {
		return getExtraAction() + "PLAYLIST_ID";
	}

	private static String getExtraTitlesResId() {
		return getExtraAction() + "TITLES_RES_ID";
	}

	private static String getExtraTrackTypesResId() {
		return getExtraAction() + "TRACK_TYPES_RES_ID";
	}
	
	
	// internal status
	/**
	 *  Get the playlist manager's status from the common shared preferences
	 * @param context
	 * 
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one used in setStatus, or reads and writes would go to
		// different stores.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.Audio237265.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant,
				// for example after a constant is renamed.
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Get the current playlist (i.e. the last playlist successfully loaded or expanded)
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist
	 * 
	 * @param playlist (the new current playlist)
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives a single service instance and is shared by all of them.
		currentPlaylist   = playlist;
	}
	
	/**
	 * Save the specified playlist to the specified file
	 * 
	 * @param playlist (the playlist to save)
	 * @param filename (the path name of the file)
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			// A null or empty filename falls through to the ERROR_SAVING path below.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistIo = new Playlist.PlaylistLoader(playlist);
				if (playlistIo != null) {
					try {
						playlistIo.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastSave = new Intent();
						broadcastSave.setAction(getBroadcastSaved());
						broadcastSave.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastSave.putExtra(getExtraFileName(), filename);
						broadcastManager.sendBroadcast(broadcastSave);
						// The early return skips the error broadcast at the end, which is reached
						// by every failure path: a null playlist, a bad filename or an
						// IOException.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Store the playlist manager's new status in the common shared preferences and update
	 * internal object status
	 * 
	 * @param status (the new status)
	 */
	private void setStatus(PlaylistStatus status) {
		// update internal status
		this.status = status;
		// store common shared preferences (global state across all instances of the service)
		SharedPreferences sharedPrefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.Audio237265.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value; this runs on the worker thread in the normal case.
				sharedPrefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Expanding?
	 * 
	 * @param context (the context of the current object request)
	 * 
	 * @return true if a play list manager is currently expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Loading or expanding?
	 * 
	 * @param context (the context of the current object request)
	 * 
	 * @return true if a play list manager is currently loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saving or expanding?
	 * 
	 * @param context (the context of the current object request)
	 * 
	 * @return true if a play list manager is currently saving or expanding, false otherwise
	 * 
	 * @see PlaylistStatus#SAVING
	 * @see PlaylistStatus#EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel file loading unless already saving
		if (status != PlaylistStatus.SAVING) {
			// Only an active read or parse is cancelled; a save in progress is left alone so that
			// the file is not cut off.
			if (playlistIo != null) {
				if (playlistIo.isLoading()) {
					playlistIo.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				}
			}
		}
		// cancel expanding
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		// super.onDestroy is called last, after cancellation has been flagged to the loader and
		// expander.
		super.onDestroy();
	}
		
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			// Actions are handled one at a time on the worker thread, in the order the intents
			// arrived.
			if (getActionLoad().equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true even for a request that will fail at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename   = intent.getStringExtra(getExtraFileName());
				// Without the extra, the default max age is one day; createLoadIntent passes 0
				// instead, which turns the check off.
				final long maxAge       = intent.getLongExtra(getExtraMaxAgeMillisecs(), DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// A cancel raised by onStartCommand while loading is detected here, and the
					// result is then dropped.
					if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// notify the ui
						if (playlist != null) {
							// if not cancelled set current playlist
							if (playlist != null) {
								// notify UI
								Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction(getBroadcastLoaded());
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only when loading succeeded and
								// was not cancelled.
								currentPlaylist = playlist;
								broadcastLoaded.putExtra(getExtraFileName(), filename);
								broadcastLoaded.putExtra(getExtraPlaylistId(), playlist.id);
								broadcastManager.sendBroadcast(broadcastLoaded);
							}
						} else {
							// notify the ui
							Intent broadcastNotLoaded = new Intent();
							broadcastNotLoaded.setAction(getBroadcastNotLoaded());
							broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason (STALE, NOT_FOUND or ERROR_LOADING).
							broadcastNotLoaded.putExtra(getExtraStatus(), status.name());
							broadcastNotLoaded.putExtra(getExtraFileName(), filename);
							broadcastManager.sendBroadcast(broadcastNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (getActionExpand().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist was last loaded or expanded; with none, the
				// request ends in ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Resource ids default to 0 when absent, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int  filesResId           = intent.getIntExtra(getExtraFilesResId(), 0);
					final int  titlesResId          = intent.getIntExtra(getExtraTitlesResId(), 0);
					final int  descriptionsResId    = intent.getIntExtra(getExtraDescriptionsResId(), 0);
					final int  trackTypesResId      = intent.getIntExtra(getExtraTrackTypesResId(), 0);
					final String filename           = intent.getStringExtra(getExtraFileName());

					// save file name?
					// requires a filename
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name
									);
							if (expander != null) {
								String[] files          = resources.getStringArray(filesResId);
								String[] titles         = resources.getStringArray(titlesResId);
								String[] descriptions   = resources.getStringArray(descriptionsResId);
								String[] trackTypes     = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.artwork = sourcePlaylist.artwork;
								
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// A cancel that happens during expand is detected here through the expander,
					// not through the cancelled flag.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							// if not cancelled set current playlist
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								// notify UI
								Intent broadcastExpanded = new Intent();
								broadcastExpanded.setAction(getBroadcastExpanded());
								broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source as the current
								// playlist before the broadcast goes out.
								currentPlaylist = playlist;
								broadcastExpanded.putExtra(getExtraPlaylistId(), playlist.id);
								broadcastManager.sendBroadcast(broadcastExpanded);
							}
							// save?
							if (saveAfterExpanding) {
								// Saving runs after the expanded broadcast, so the UI first sees
								// EXPANDED and then SAVED or the error.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// saves NO filename
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// save NO filename
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (getActionSave().equals(action)) {
				// SAVING is set before savePlaylist so that onDestroy does not cancel the IO in
				// progress.
				setStatus(PlaylistStatus.SAVING);
				Playlist sourcePlaylist = currentPlaylist;
				final String filename   = intent.getStringExtra(getExtraFileName());
				savePlaylist(sourcePlaylist, filename);
			} else if (getActionCancel().equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionCancel().equals(action)) {
				// onStartCommand runs on the main thread, so a cancel takes effect while
				// onHandleIntent is still busy with an earlier intent.
				cancelled = true;
				// cancel any current file IO and expanding
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which also leads to onDestroy.
				stopSelf();
			}
		}
		// Cancel intents are still queued by super, and onHandleIntent then ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Send an error broadcast
	 * 
	 * @param fileName (the filename, if any, applicable to the error)
	 * @param playlistId (the unique id of the playlist, if any, applicable to the error)
	 */
	private void broadcastError(String fileName, String playlistId) {
		// notify the ui
		Intent broadcastError = new Intent();
		broadcastError.setAction(getBroadcastError());
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one current when the error is raised, so setStatus must be called
		// before this method.
		broadcastError.putExtra(getExtraStatus(), status.name());
		if (fileName != null) {
			broadcastError.putExtra(getExtraFileName(), fileName);
		}
		if (playlistId != null) {
			broadcastError.putExtra(getExtraPlaylistId(), playlistId);
		}
		broadcastManager.sendBroadcast(broadcastError);
	}
	
}
