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
 * Each intent runs on the single IntentService worker thread in arrival order, while cancellation
 * arrives through onStartCommand on the main thread; the volatile fields below carry that
 * cross-thread state.
 */
public class Audio234028_PlaylistManager
	extends IntentService
{
	/**
	 * Start loading a playlist in a new thread.
	 * 
	 * Use the extras from the {@link Intent} returned by
	 * {@link #createLoadIntent(Context, String)} when you create the
	 * {@link Intent}.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Expand the last playlist in a new thread.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * Save the last playlist to the file specified by {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Cancel the running operation.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * An extra that contains the filename of a playlist.
	 */
	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILENAME";
	
	/**
	 * An extra that contains the maximum age in milliseconds that a playlist can be.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * An extra that holds a resource ID for an array of files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * An extra that holds a resource ID for an array of titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * An extra that holds a resource ID for an array of descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * An extra that holds a resource ID for an array of track types for an expanded
	 * playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * An extra that indicates whether the playlist should be saved after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * An extra that holds the ID of a playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * An extra that contains the current status of the playlist manager service.
	 */
	private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.STATUS";
	
	/**
	 * A local broadcast whenever a playlist has been fully loaded. Extras include:
	 * 
	 * {@link #EXTRA_FILENAME} The filename of the loaded playlist
	 * 
	 * {@link #EXTRA_PLAYLIST_ID} The ID of the loaded playlist
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * A local broadcast whenever loading a playlist failed. Extras include:
	 * 
	 * {@link #EXTRA_STATUS} The current status of the playlist manager service
	 * 
	 * {@link #EXTRA_FILENAME} The filename of the playlist
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * A local broadcast whenever a playlist is expanded. Extras include:
	 * 
	 * {@link #EXTRA_PLAYLIST_ID} The ID of the expanded playlist
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A local broadcast for when a playlist has been saved successfully. Extras
	 * include:
	 * 
	 * {@link #EXTRA_FILENAME} The filename of the saved playlist file
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * A local broadcast for when an error occurs loading, expanding, or saving. Extras
	 * include:
	 * 
	 * {@link #EXTRA_STATUS} The current status of the manager service
	 * 
	 * {@link #EXTRA_FILENAME} The filename passed to {@link #ACTION_LOAD} or
	 * {@link #ACTION_SAVE}
	 * 
	 * {@link #EXTRA_PLAYLIST_ID} The ID of the playlist from {@link #ACTION_EXPAND}
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Replaced by each load and each save, so after a save it refers to the save's loader rather
	 * than the last load.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance; EXPAND and SAVE act on whatever a previous LOAD
	 * or EXPAND left here.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Mirrored to shared preferences by setStatus so other components can read it after this
	 * instance is gone.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set once by ACTION_CANCEL and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The default constructor.
	 */
	public Audio234028_PlaylistManager()
	{
		super("Audio234028_PlaylistManager");
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Create an {@link Intent} for starting {@link #ACTION_LOAD}.
	 * 
	 * @param context
	 * The context that will send the intent
	 * 
	 * @param filename
	 * The playlist's filename
	 * 
	 * @return
	 * The {@link Intent}
	 */
	static final Intent createLoadIntent(
			Context context,
			String filename)
	{
		Intent serviceIntent =
				new Intent(
						ACTION_LOAD,
						null,
						context,
						Audio234028_PlaylistManager.class);

		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so an explicit load accepts a file of any
		// age.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return serviceIntent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;

		if ((intent != null)
			&& (intent.getAction() != null))
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxTimeMillis =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				
				if ((filename == null)
					|| ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxTimeMillis);
					
					// Cancellation is checked before the null result so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if ((cancelled)
						|| ((playlistFile != null)
							&& (playlistFile.isCancelled()))
						|| ((playlistExpander != null)
							&& (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Status here is the one loadPlaylist left behind, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String filename = "";
				boolean saveAfterExpanding = false;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Resources res = null;
				// Read once into a local so a concurrent setLastPlaylist cannot swap the playlist
				// partway through expanding.
				Playlist unexpandedPlaylist = lastPlaylist;
				
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is only requested when the filename is non-empty; a null filename
					// still passes this test and then fails in savePlaylist with ERROR_SAVING.
					saveAfterExpanding =
							(!"".equals(filename))
							&& (intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false));
	
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if ((unexpandedPlaylist == null)
						|| (((res = getResources()) == null)))
					{
						//
						// Do nothing
						//
					}
					else
					{
						playlistExpander =
								new Playlist.PlaylistExpander(
										unexpandedPlaylist.id,
										unexpandedPlaylist.name);
	
						if (playlistExpander != null)
						{
							// A resource ID of 0, the default when an extra is missing, makes
							// getStringArray throw Resources.NotFoundException.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
	
							Playlist.PlaylistExpander expander = playlistExpander;

							expander.author = unexpandedPlaylist.author;
							expander.category = unexpandedPlaylist.category;
							expander.artwork = unexpandedPlaylist.artwork;
							expander.description = unexpandedPlaylist.description;
								
							playlist =
									expander
									.expand(
											files,
											titles,
											descriptions,
											trackTypes)
									.build();
						}
					}
	
					// A cancel that arrives while expand runs is seen here, through the expander.
					if ((playlistExpander != null)
						&& (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);			
						
						// Gets the playlist as it was before expanding, not the expanded result.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if ((playlist != null))
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);				
						}
						
						
						// Runs after the EXPANDED broadcast, so receivers may see the expansion
						// before the save finishes or fails.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
						lastPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * The trailing dot is dropped when it names the shared preferences file, so the service and
	 * readStatus must keep building that name the same way.
	 */
	public static String getActionPrefix()
	{
		return "com.E.L.I.lab.dev3939.andapps071.Audio234028.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy()
    {
    	// A save in progress is left to finish, while a load in progress is marked cancelled.
    	if (!PlaylistStatus.SAVING.equals(status))
    	{
    		if ((playlistFile != null)
    			&& (playlistFile.isLoading()
    				|| playlistFile.isSaving()))
    		{
    			playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
    		}
    	}
    	
    	if ((playlistExpander != null)
    		&& (playlistExpander.isRunning()
    			|| playlistExpander.isPending()))
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before queuing, so a cancel reaches the operation now running
		// instead of waiting its turn behind it.
		if ((intent != null)
			&& (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

    		if (playlistFile != null)
    		{
    			playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
    		}

    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}
    		
			stopSelf();
		}
		
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(
			String filename,
			long maxTimeMillis)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// Captured before open so the time spent opening is not counted in the file's age.
				long currMillis =
						System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if ((playlistFile.isCancelled())
					|| (playlistFile.hasFailed()))
				{
					//
					// Do nothing. Loading was cancelled or stopped.
					//
				}
				else
				{
					long ageMillis =
							(currMillis
							- playlistFile.timestamp);
					
					// A negative age, from a modification time in the future, counts as stale.
					// Example: with a one-day limit of 86400000 ms, a file modified 90000000 ms
					// ago is stale.
					if ((maxTimeMillis > 0)
						&& ((ageMillis < 0)
							|| (ageMillis > maxTimeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist =
								playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException notFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status was stored; a stored name that is not a constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus readStatus(
			ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus =
				PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(
						getActionPrefix().substring(
								0,
								getActionPrefix().length() - 1),
						Context.MODE_PRIVATE);

		if ((sharedPreferences != null)
			&& (sharedPreferences.contains("STATUS")))
		{
			playlistStatus =
					PlaylistStatus.valueOf(
							sharedPreferences.getString(
									"STATUS",
									PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sharedPreferences =
				getSharedPreferences(
						getActionPrefix().substring(
								0,
								getActionPrefix().length() - 1),
						Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor =
					sharedPreferences.edit();

			if (preferencesEditor != null)
			{
				preferencesEditor.putString(
						"STATUS",
						status.name());
				// commit writes synchronously so another process or component reading right
				// afterwards sees the new status.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Reports ERROR_SAVING for a null playlist or a null or empty filename before touching any
	 * file.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename)
	{
		if ((playlist == null)
			|| (filename == null)
			|| ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null)
			{
			}
			else
			{
				try
				{
					playlistFile.save(
							this,
							filename);

					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent =
							new Intent();
					broadcastIntent
					.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent
					.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager
					.sendBroadcast(
							broadcastIntent);
				}
				catch (IOException saveException)
				{
					saveException.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Status is always included, while the filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static final Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
		
	static final void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
		
	static final boolean isExpanding(
			ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static final boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
				readStatus(contextWrapper);
		
		return
				(status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static final boolean isSavingOrExpanding(
			ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
				readStatus(contextWrapper);
		
		return
				(status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
}
