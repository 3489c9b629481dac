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
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audio234643_PlaylistManager extends IntentService {
	
	/**
	 * Same text as Remote.ACTION_PREFIX; callers outside the class see only this copy through
	 * getActionPrefix().
	 */
	private static final String ACTION_PREFIX = 
					"com.E.L.I.lab.dev3939.andapps071.Audio234643.PlaylistManager.";

    /**
     * Action and extra names shared by the request intents and the reply broadcasts. Sender and
     * receiver must use the same strings or the intent is ignored.
     */
    private static class Remote {

        // IntentService can perform tasks based on these actions:
        private static final String ACTION_PREFIX =
                "com.E.L.I.lab.dev3939.andapps071.Audio234643.PlaylistManager.";
        public static final String ACTION_LOAD = Audio234643_PlaylistManager.Remote.ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_SAVE_SUFFIX = "SAVE";
        private static final String ACTION_SAVE = Audio234643_PlaylistManager.Remote.ACTION_PREFIX + "action." + Audio234643_PlaylistManager.Remote.ACTION_SAVE_SUFFIX;
        public static final String ACTION_EXPAND = Audio234643_PlaylistManager.Remote.ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_CANCEL = Audio234643_PlaylistManager.Remote.ACTION_PREFIX + "action.CANCEL";

        /**
         * This prefix has no "Audio234643." segment, so extra names differ in form from action
         * names.
         */
        private static final String EXTRA_PREFIX =
                "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.extra.";
        private static final String EXTRA_FILENAME = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "FILENAME";
        private static final String EXTRA_FILES_RES_ID = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        private static final String EXTRA_PLAYLIST_ID = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "PLAYLIST_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        private static final String EXTRA_MAX_AGE_MILLISECS = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        private static final String EXTRA_STATUS = Audio234643_PlaylistManager.Remote.EXTRA_PREFIX + "STATUS";
    }

	// These constant strings are used to form the name of an
	// Intent broadcast reply to another component
	
	private static final String EVENT_PREFIX = 
					"com.E.L.I.lab.dev3939.andapps071.Audio234643.PlaylistManager.broadcast.";
	/**
	 * Each of these is appended to EVENT_PREFIX to form a broadcast action, e.g. EVENT_PREFIX +
	 * "ERROR" for a failure.
	 */
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String SEND_FAILED = "ERROR";

	// Key of the status entry in the SharedPreferences
	private static final String STATUS = "STATUS";

	// SharedPreferences used by this IntentService:
	// Name of SharedPreferences XML file that will be the store
    private static final String STATUS_PREFS = Audio234643_PlaylistManager.Remote.ACTION_PREFIX.substring(0, Audio234643_PlaylistManager.Remote.ACTION_PREFIX.length()-1); // OMIT TRAILING '.'

	// The playlist most recently loaded or expanded
    private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio234643_PlaylistManager() {
		super("Audio234643_PlaylistManager");
	}

	/**
	 * Creates an Intent. 
	 * helper method used by other components to construct an
	 * Intent properly when requesting this IntentService to load a Playlist.
	 * A maximum age of 0 means the saved copy is never treated as stale.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the request.
		Intent intent = new Intent(Audio234643_PlaylistManager.Remote.ACTION_LOAD, null,
				context, Audio234643_PlaylistManager.class);
		intent.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME, filename);
		// Setting 0 here overrides the one-day default that onHandleIntent would use if the extra
		// were absent.
		intent.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads the playlist saved in the given file, unless it is older
	 * than maxAgeMillisecs (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Get the playlist from internal storage if possible
		Playlist p = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
	
				// The time is read before the load, so the time spent in I/O does not count toward
				// the age.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				// We can't tell from store's current state what the 
				// timestamp of the saved Playlist in storage is
				// until we try to load it.
				store.load(this, filename);
				// A cancelled load returns null, and onHandleIntent reports CANCELLED_LOADING; a
				// failed load throws.
				if (store.isCancelled() || store.hasFailed()) {
					return p;	// still null here
				}

				long saveTimestamp = store.timestamp;	
				long ageMillisecs = currentTimeMillisecs - saveTimestamp;
				// A negative age means the saved timestamp is in the future. It is treated as
				// stale in the same way as one that is too old. Example: maxAge 86400000 and age
				// 90000000 give STALE.
				if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					saveStatus(PlaylistStatus.STALE);
					return null;	// returns null playlist if too stale
				}
				
				// If we got here, not stale
				
				p = store.createPlaylist(this);				
				saveStatus(PlaylistStatus.FRESH);
				
	            // Runs only after FRESH has been stored, so the listener sees a loaded state.
	            AudioService.onPlaylistLoaded(p);
				
			} catch (FileNotFoundException e) {
				// The file wasn't there
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Any other error is logged
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Same name as STATUS_PREFS, the prefix without its trailing '.'. Readers and saveStatus
		// must agree on this file name.
		SharedPreferences prefs =
			ctx.getSharedPreferences(Audio234643_PlaylistManager.Remote.ACTION_PREFIX.substring(0,
                Audio234643_PlaylistManager.Remote.ACTION_PREFIX.length() - 1),
					Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a PlaylistStatus constant name.
			s = PlaylistStatus.valueOf(statusStr);
		}
		return s;
	}


	/**
	 * These helpers read the persisted status, so they reflect the last saveStatus from any
	 * instance, not this object's field.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} 
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING
		    ||
		    status == PlaylistStatus.EXPANDING) {
			return true;
		} 
		return false;		
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING
		    ||
		    status == PlaylistStatus.EXPANDING) {
			return true;
		} 
		return false;		
	}

	@Override
    public void onCreate() {
        super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		// A save that is in progress is left to finish, so a file is not cut off partway through
		// writing.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the store if it is still busy
			if ((store != null) 
				&&
				(store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
			}
		}
		if ((expander != null) 
			&&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }


	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio234643_PlaylistManager.Remote.ACTION_LOAD.equals(action)) {
            	// LOADING is stored before any check, so even an empty file name leaves a
            	// persisted status on the way to ERROR_LOADING.
            	this.saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME);
                // One day in milliseconds (86400000). It is used only when the intent carries no
                // max-age extra.
                final long defaultMaxAge = (long) (1000 * 60 * 60 * 24);
                long maxAgeMillisecs =
                	intent.getLongExtra(Audio234643_PlaylistManager.Remote.EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
                Playlist p = null;
                	
                if (filename == null || "".equals(filename)) {
                	// no file to load; handled error
                	saveStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
        		} else {
        			p = this.loadPlaylist(filename, maxAgeMillisecs);
        		
        			// A cancel from onStartCommand may arrive during I/O. Cancellation is checked
        			// before p is looked at, so a loaded playlist is dropped.
        			if (cancelled || (store != null && store.isCancelled())
        					||
        				(expander != null && expander.isCancelled())) {
        				// We could get cancel requests while IOing
        				// or while expanding
        				saveStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        				return;
        			} 

        			if (p != null) {
        				// We got the Playlist loaded from storage successfully
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(EVENT_PREFIX + PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on success, so a failed
                            // load keeps the previous one.
                            currentPlaylist = p;
                            broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            // Broadcast this intent now
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
        		
        			else {
        				// not successfully loaded
        				Intent broadcast =
                            new Intent();
                            broadcast.setAction(EVENT_PREFIX
								+ PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set inside loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME, filename);
                            // Broadcast this intent now
                            broadcaster.sendBroadcast(broadcast);
        				return;
        			}
                }
            }

    		else if (Audio234643_PlaylistManager.Remote.ACTION_EXPAND.equals(action)) {
        		saveStatus(PlaylistStatus.EXPANDING);
        		Playlist p = null;
        		
        		// Expansion starts from the playlist most recently loaded or expanded, and keeps
        		// its id, title and metadata.
        		Playlist oldP = currentPlaylist;
        		
        		if (oldP != null) {
            		String oldPlaylistId 		  = oldP.id;
					int filesResId				  = 
					intent.getIntExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILES_RES_ID, 0);
					int titlesResId				  =
					intent.getIntExtra(Audio234643_PlaylistManager.Remote.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId		  =
					intent.getIntExtra(Audio234643_PlaylistManager.Remote.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId			  =
					intent.getIntExtra(Audio234643_PlaylistManager.Remote.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveFilename 			  =
					intent.getStringExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME);
					
					boolean saveAfterExpanding 		  =
					intent.getBooleanExtra(Audio234643_PlaylistManager.Remote.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					
					// A null file name is not caught here. savePlaylist rejects it later with
					// ERROR_SAVING.
					if ("".equals(saveFilename)) {
						saveAfterExpanding = false;
					}
					
					// A cancel seen before expanding ends the request with a single error broadcast.
					if (cancelled == true) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, oldP.id);
	        			return;
					} else if (oldP != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(oldP.id, oldP.name);
							if (expander != null) {			
								String[] urls = r.getStringArray(filesResId); 
								String[] titles   = r.getStringArray(titlesResId);
								String[] descs    = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = oldP.description;
								expander.author = oldP.author;
								expander.category = oldP.category;
								expander.artwork = oldP.artwork;
								p = expander.expand(urls, titles, descs, trackTypes).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					} else {
						p = null;
					}
					
					if (expander != null && expander.isCancelled()) {
						// Cancelled after IO but before reply
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylistId);
						return;
					}

					if (p != null) {
	        			// Successfully expanded a new playlist
						saveStatus(PlaylistStatus.EXPANDED);
                        // Receives the old playlist, not the new one, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(oldP);
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(EVENT_PREFIX
								+ PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_PLAYLIST_ID, p.id);
                            // Broadcast this intent now
                            broadcaster.sendBroadcast(broadcast);
						}
                        
						
						// Saving happens after the EXPANDED broadcast, so listeners may see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(p, saveFilename);
						}
        			}
        			else {
        				// failed to expand a new playlist
        				saveStatus(PlaylistStatus.ERROR_EXPANDING);
        				this.broadcastError(null, oldPlaylistId);
        			}
                } else {
                	// There is no current playlist to expand
                	saveStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
                }
            } else
            if (Audio234643_PlaylistManager.Remote.ACTION_SAVE.equals(action)) {
        // Saves whatever is current at the time this intent is handled. If nothing is current,
        // savePlaylist reports ERROR_SAVING.
        this.saveStatus(PlaylistStatus.SAVING);
        String localfile = intent.getStringExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME);
        savePlaylist(currentPlaylist, localfile);
        
    } else if (Audio234643_PlaylistManager.Remote.ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
    }
            
        }
    }

    
    
    /**
     * Stores SAVING, then SAVED or ERROR_SAVING, and broadcasts the matching event. p and the file
     * name must be non-null, and the name must be non-empty.
     */
    private void savePlaylist (Playlist p, String saveFilename) {
    	
		// Nothing to save without a playlist and a file name
		if (p == null || saveFilename == null || "".equals(saveFilename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}
		
		saveStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistLoader(p);
		if (store != null) {
			try {
				store.save(this, saveFilename);
				saveStatus(PlaylistStatus.SAVED);

				// Tell listeners the playlist was saved
				Intent broadcast = new Intent();
				broadcast.setAction(EVENT_PREFIX + PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME, saveFilename);
				broadcaster.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			}
		}
    }

	
	/**
	 * Sets the field and also persists the status with commit(), which is synchronous, so static
	 * readers on other threads see it at once.
	 */
	private void saveStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = 
			this.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra holds the value set just before the call, so saveStatus must come first.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {

		// Broadcast the error and the current status
		Intent broadcast = new Intent();
		broadcast.setAction(EVENT_PREFIX + SEND_FAILED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_FILENAME, filename);
		}
        if (oldPlaylistId != null) {
        	broadcast.putExtra(Audio234643_PlaylistManager.Remote.EXTRA_PLAYLIST_ID, oldPlaylistId);
		}

        broadcaster.sendBroadcast(broadcast);
	}



	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent is busy with the
		// current request. The intent is still queued, and onHandleIntent ignores it.
		if (intent != null) {
	        final String action = intent.getAction();
	
			if (Audio234643_PlaylistManager.Remote.ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (store != null) {
                    store.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		// Ask the expander on the worker thread to stop
		    		expander.cancel();
		    	}
		    	
				// stopSelf also stops later queued requests, and onDestroy then cancels any busy
				// store or expander.
				stopSelf();
		} 
		}
        return super.onStartCommand(intent, flags, startId);
    }

    
}
