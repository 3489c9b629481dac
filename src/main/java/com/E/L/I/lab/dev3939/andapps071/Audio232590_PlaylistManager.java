/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in a
 * private preferences file, so other components can poll it through the static readStatus helpers.
 * The most recently loaded or expanded playlist is kept in a static field, which EXPAND and SAVE
 * read. Those actions therefore need an earlier LOAD or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio232590_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; only ever set to true,
	 * so it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by the worker for each load or save and read by onStartCommand and onDestroy on the
	 * main thread, so cancelling always reaches the latest loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last status written to preferences; error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any single service instance and is shared with callers through the
	 * static getter and setter.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_BASE =
			"com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager.";
	private static final String PREFS_FILE =
			"com.E.L.I.lab.dev3939.andapps071.Audio232590.PlaylistManager";
	public final static String ACTION_LOAD =
			ACTION_BASE + "action.LOAD";
	public final static String ACTION_EXPAND =
			ACTION_BASE + "action.EXPAND";
	public final static String ACTION_SAVE =
			ACTION_BASE + "action.SAVE";
	public final static String ACTION_CANCEL =
			ACTION_BASE + "action.CANCEL";
	public final static String BROADCAST_STUB =
			ACTION_BASE + "broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_STUB + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_STUB + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_STUB + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR =
			BROADCAST_STUB + "ERROR";
	public final static String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_STUB + "PLAYLIST_SAVED";

	public final static String EXTRA_STUB =
			"com.E.L.I.lab.dev3939.andapps071.PlaylistManager.";
	public final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_STUB + "extra.MAX_AGE_MILLISECS";
	/**
	 * 24 hours in milliseconds (86,400,000); used only when a LOAD intent has no max-age extra.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS =
			24*60*60*1000;
	public final static String EXTRA_FILENAME =
			EXTRA_STUB + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID =
			EXTRA_STUB + "extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID =
			EXTRA_STUB + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			EXTRA_STUB + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_STUB + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_STUB + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_STUB + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS =
			EXTRA_STUB + "extra.STATUS";

	public Audio232590_PlaylistManager() {
		super("Audio232590_PlaylistManager");
	}

    public static String getActionPrefix()
    {
        return ACTION_BASE;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the name that
     * saveStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
	
	/**
	 * Updates the field first, then commits synchronously, so a readStatus call made right
	 * afterwards from another component sees the new value.
	 */
	private void saveStatus(PlaylistStatus status)
	{
        this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio232590_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

	/**
	 * Returns null when loading is cancelled or fails, when the file is stale or missing, or on an
	 * I/O error. Cancelled and failed loads leave the status as the caller set it (LOADING); the
	 * other cases each record their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return result;
		try
		{
			// The time is taken before loading, so the age is measured from the start of the load.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				long age = now - playlistLoader.timestamp;
				// A maxAge of 0 or less accepts any age; otherwise the timestamp must not be in
				// the future and must be at most maxAge old. Example: with the 24-hour default, a
				// file written 25 hours earlier is marked STALE and null is returned.
				if ((maxAge <= 0) || (age >= 0 && age <= maxAge))
				{
					result = playlistLoader.createPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					saveStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e1)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// record NOT_FOUND rather than ERROR_LOADING.
			saveStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
        // A null playlist or a null or empty name records ERROR_SAVING and broadcasts an error
        // without touching the loader.
        if (playlist == null || filename == null || "".equals(filename))
        {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
		else
		{
			saveStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
                playlistLoader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
			}
		}
	}

	/**
	 * These checks read the stored status, so they work from any ContextWrapper, without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	 	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
		// intents one at a time, so CANCEL must act here to stop a job already running.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// The intent is still passed to super below and queued, but onHandleIntent does
				// nothing with CANCEL.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled on destroy, so a save in progress can finish.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			playlistLoader.isLoading())
		{
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
			playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread and
	 * reports the outcome through local broadcasts.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default, while createLoadIntent always
				// sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                }
				else
                {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any cancel flag (service, loader or expander) wins over the result: the
                    // status becomes CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (p != null)
                        {
                            if (p != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing loaded; a cancelled or failed load
                            // still reports LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot, so a later setCurrentPlaylist cannot change the source
				// during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist result = null;
                if (sourcePlaylist == null)
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
				else
                {
					final String sourcePlaylistID = sourcePlaylist.id;
					// All four resource ids are required: a missing extra defaults to 0, which is
					// not a valid resource id for getStringArray.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the boolean extra and a non-empty name; a null name passes
					// this check, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveToFile = !"".equals(saveToFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is stored in the field before it runs, so a CANCEL on
							// the main thread can reach it.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null)
							{
								String[] fileNames = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] types = res.getStringArray(typesResID);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.author = sourcePlaylist.author;
								result = playlistExpander.expand(fileNames, titles, descriptions, types).build();
							}
						}
					}
					// A cancellation during expand takes precedence over any partial result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
					else if (result != null)
					{
						saveStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, not the expanded result.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded result replaces the current playlist before the
							// broadcast, so a later SAVE writes the expanded version.
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, and its outcome is reported
						// separately as SAVED or ERROR.
						if (saveToFile)
							savePlaylist(result, saveToFilename);
					}
					else
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE reads the static current playlist, so it saves whatever the last LOAD,
				// EXPAND or setCurrentPlaylist left there.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; CANCEL is handled in onStartCommand().
			}
		}
	}

	/**
	 * The status is always included in the broadcast; the filename and playlist id are added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String sourcePlaylistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (sourcePlaylistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
