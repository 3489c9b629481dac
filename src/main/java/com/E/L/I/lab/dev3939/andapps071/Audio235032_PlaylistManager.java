/*
 * Runs playlist work in the background, one intent at a time on the IntentService worker thread:
 * loading a playlist from a file, expanding the current playlist from string-array resources, and
 * saving it. Each step records a status enum in both a field and shared preferences, so any
 * component can poll it through readStatus, and reports its outcome as a local broadcast. LOAD and
 * EXPAND store their result in the static currentPlaylist. EXPAND and SAVE read currentPlaylist,
 * so a load or a setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on
 * the main thread, which flags the running loader or expander, and the worker checks those flags
 * after each step.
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

public class Audio235032_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread, hence volatile.
	 * Nothing resets it, and only LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and save, so that onStartCommand and onDestroy can reach whichever
	 * loader the worker is using at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus. Broadcasts take their EXTRA_STATUS from this
	 * field, not from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance. Only a successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;


	public Audio235032_PlaylistManager() {
		super("Audio235032_PlaylistManager");
	}

	/**
	 * Common prefix of every action and broadcast name below.
	 */
	private static final String PREFIX_PLAYLIST = "com.E.L.I.lab.dev3939.andapps071.Audio235032." +
			"PlaylistManager.";

	public static String getActionPrefix() {
		return PREFIX_PLAYLIST;
	}

	// Intent extra data keys
	static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager." +
			"extra.FILENAME";
	/**
	 * Value is in milliseconds. If the extra is absent, LOAD uses one day (86400000). A value of 0
	 * or less skips the age check.
	 */
	static final String EXTRA_MAX_AGE = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager." +
			"extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when EXPAND's filename extra is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps071.Playlist" +
			"Manager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four extras are resource ids of string arrays, read by EXPAND. An absent extra reads
	 * as 0.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager." +
			"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps071." +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager." +
			"extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.Playlist" +
			"Manager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager." +
			"extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager." +
			"extra.STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Builds an explicit intent that targets this service. A max age of 0 makes the load ignore
	 * how old the file is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio235032_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(Audio235032_PlaylistManager.EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Reads the persisted status, not a live field, so callers need no reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The preference file name and the
	 * "STATUS" key must match setStatus, and the stored string must be one of the enum names,
	 * which setStatus writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus pl = PlaylistStatus.UNKNOWN;
		SharedPreferences paprefs = contextWrapper.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager", 0);

		if (paprefs != null) {
			if (paprefs.contains("STATUS")) {
				pl = PlaylistStatus.valueOf(paprefs.getString("STATUS", pl.name()));
			}
		}

		return pl;
	}

	/**
	 * Uses commit rather than apply, so the write finishes on the worker thread before the next
	 * step, and a readStatus that follows sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences paprefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps071.Audio235032.PlaylistManager", 0);

		if (paprefs != null) {
			SharedPreferences.Editor prefsEditor = paprefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	// Actions
	static final String ACTION_LOAD = PREFIX_PLAYLIST + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX_PLAYLIST + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX_PLAYLIST + "action.SAVE";
	/**
	 * CANCEL works in onStartCommand, before the intent is queued, so it can reach a step that is
	 * already running.
	 */
	static final String ACTION_CANCEL = PREFIX_PLAYLIST + "action.CANCEL";
	// Broadcasts
	static final String BROADCAST_ERROR = PREFIX_PLAYLIST + "broadcast.ERROR";
	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT. BROADCAST_ERROR
	 * carries EXTRA_STATUS, plus the filename and playlist id when they are known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX_PLAYLIST + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_PLAYLIST + "broadcast" +
			".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_PLAYLIST + "broadcast" +
			".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX_PLAYLIST + "broadcast" +
			".PLAYLIST_SAVED";

	/**
	 * Returns the playlist only on success, when status becomes FRESH. On a stale, missing or
	 * unreadable file it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. On cancel or
	 * loader failure it returns null and leaves status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Captured before loading, so the file's age is measured from when the load
				// started.
				final long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				final long fileAge = loadStart - loader.timestamp;

				// Example: maxAge 86400000 and a file stamped 25 hours before loadStart give
				// fileAge 90000000, which is greater than maxAge, so the result is STALE. A
				// timestamp later than loadStart gives a negative age, which also counts as stale.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent assigns
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise
	 * status moves through SAVING to SAVED with a PLAYLIST_SAVED broadcast, or on IOException to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field so that a CANCEL arriving during the save can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The broadcaster must exist before any intent is handled, because every outcome path sends
	 * through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so pollers see the service as busy from the
				// start.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						Audio235032_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						Audio235032_PlaylistManager.EXTRA_MAX_AGE,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAge);

				// Checked after the load returns, so a playlist that loaded fully is still
				// discarded if a cancel arrived meanwhile. CANCELLED_LOADING replaces whatever
				// status loadPlaylist set.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null
						&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers can fetch the playlist with
						// getCurrentPlaylist.
						Audio235032_PlaylistManager.currentPlaylist = pl;
						broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(broadcast);
						return;
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader failed without being cancelled.
					broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_STATUS, status.name());
					broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existing = Audio235032_PlaylistManager.currentPlaylist;
				if (existing == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that the error broadcasts below can name the playlist being expanded.
				String playlistId = existing.id;
				Playlist pl = null;

				// Get the resources for this extra request data

				final int filesResId = intent.getIntExtra(
						Audio235032_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						Audio235032_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						Audio235032_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						Audio235032_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
						Audio235032_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename does not, and then leads
				// savePlaylist to ERROR_SAVING.
				final boolean saveAfterExpanding =
						"".equals(filename)
								? false
								: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before expansion starts ends the request with no resources
				// read.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existing.id);
					return;
				} else if (existing != null) {
					// Expand
					final Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(existing.id,
								existing.name);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(
									filesResId);
							final String[] titles =
									resources.getStringArray(titlesResId);
							final String[] descriptions =
									resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							// The expander constructor takes only the id and name, so the rest of
							// the metadata is copied over by hand.
							this.expander.author = existing.author;
							this.expander.artwork = existing.artwork;
							this.expander.description = existing.description;
							this.expander.category = existing.category;
							pl = expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Cancellation during expansion wins over any result that expand produced.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion. The expanded
					// one then replaces currentPlaylist.
					AudioService.onPlaylistExpanded(existing);
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio235032_PlaylistManager.currentPlaylist = pl;
						broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_PLAYLIST_ID,
								pl.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The EXPANDED broadcast has already gone out. Status then moves on to SAVING
					// and to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = Audio235032_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(
						Audio235032_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(pl, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Takes the status from the field, so each caller calls setStatus before this to report the
	 * right reason.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio235032_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}


	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL acts while the worker is still
	 * busy. The CANCEL intent is still passed on to super, which queues it, and onHandleIntent
	 * then does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A loader in use for saving is left alone, so a save is not marked cancelled during teardown.
	 * A loading loader and a pending or running expander are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading()) {
				loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
