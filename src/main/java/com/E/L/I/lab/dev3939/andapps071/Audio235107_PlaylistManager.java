/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus helpers can check progress from
 * any context. A successful load or expand stores its playlist in the static loadedPlaylist, which
 * a later EXPAND or SAVE intent reads, so a LOAD must come first. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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

public class Audio235107_PlaylistManager extends IntentService {
  
  private static final String ACTION_BASE = "com.E.L.I.lab.dev3939.andapps071.Audio235107.PlaylistManager.";
  
  private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps071.Audio235107.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps071.Audio235107.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps071.Audio235107.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps071.Audio235107.PlaylistManager.action.CANCEL";

  private static final String ACTION_BROADCAST_BASE = ACTION_BASE+"broadcast.";
  
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE+"PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE+"PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE+"PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
  
  private static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE+"ERROR";

  private static final String EXTRA_BASE = "com.E.L.I.lab.dev3939.andapps071.PlaylistManager.";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = EXTRA_BASE+"extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_BASE+"extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"extra.SAVE_AFTER_EXPANDING";
  
  /**
   * The preferences file name is ACTION_BASE without its trailing dot; readStatus uses the same
   * name, so changing one side hides the status from the other.
   */
  private static final String PREFERENCES_NAME = ACTION_BASE.substring(0, ACTION_BASE.length()-1);
  private static final String PREFS_KEY_STATUS = "STATUS";
  
  /**
   * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives this service instance and is shared through getLoadedPlaylist; EXPAND
   * and SAVE work on whatever it holds.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND handling in the same instance
   * checks it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio235107_PlaylistManager() { 
    super("Audio235107_PlaylistManager");
  } 
  
  /**
   * Every action and broadcast action string defined here starts with this prefix.
   */
  public static String getActionPrefix() {
    return ACTION_BASE;
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio235107_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }
  
  /**
   * Returns a playlist only when the loader neither cancelled nor failed and the age check passes;
   * otherwise returns null with status NOT_FOUND, ERROR_LOADING or STALE, or with status unchanged
   * when the loader cancelled or failed without throwing.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (null != playlistFile) {
      try {
        long loadStarted = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
          long savedAt = playlistFile.timestamp;
          // Age is measured from when loading began: a file stamped 90,000 ms before loadStarted
          // with maxAgeMillis 60,000 gives age 90,000 > 60,000 and is refused as STALE, and a
          // timestamp later than loadStarted gives a negative age, which is also refused.
          long age = loadStarted-savedAt;
          if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
            // refuse to use playlist, way too old
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores loadedPlaylist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status, so the NOT_LOADED broadcast lets receivers tell it
        // apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
   * broadcast before storage is touched; otherwise the playlist is wrapped in a loader, saved, and
   * PLAYLIST_SAVED is broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (null != playlistFile) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * commit writes synchronously, so a readStatus call from another component right after sees the
   * new value; the field copy serves onDestroy and broadcastError.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_KEY_STATUS, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status is read from the field, so callers set the failing status first; filename and id
   * are attached only when non-null.
   */
  private void broadcastError(String filename, String id) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFS_KEY_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
 
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // An unfinished load is marked cancelled when the service is torn down, but not while status
    // is SAVING, so the loader of a save in progress is not flagged.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
      playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL
    // reaches work already running in onHandleIntent; super still queues the intent, which
    // onHandleIntent then ignores.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
     }
     return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) { 
      final String action = intent.getAction();
      Resources resources;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max-age extra defaults to 86400000 ms (24 hours); createLoadIntent always
        // sends 0, which turns the check off.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of the three cancel signals wins over the load result: even a loaded playlist is
          // then dropped and reported as CANCELLED_LOADING.
          if (! (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            } else {
              // A null playlist means not found, stale, a read error or a loader that failed; the
              // status extra carries which, and it is still LOADING if the loader failed without
              // throwing.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from an earlier load or expand; without one the outer
        // else reports ERROR_EXPANDING with neither filename nor id.
        Playlist oldPlaylist = loadedPlaylist;
        if (oldPlaylist != null) {
          String id = oldPlaylist.id;
          // Each resource id defaults to 0 when absent, yet all four arrays are looked up, so
          // callers supply every one.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty check, so saving can still be requested; savePlaylist
          // then rejects it with ERROR_SAVING.
          boolean saveFile = (! "".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else if (oldPlaylist != null) {
            resources = getResources();
            if (resources != null) {
              // The expander keeps the old playlist's id and name and copies its description,
              // category, author and artwork, so only the track list comes from the resource
              // arrays.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              if (null != expander) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander pe = expander;
                pe.description = oldPlaylist.description;
                pe.category = oldPlaylist.category;
                pe.author = oldPlaylist.author;
                pe.artwork = oldPlaylist.artwork;
                expandedPlaylist = pe.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, so a cancel that arrives during expansion discards the
          // result as CANCELLED_EXPANDING even when a playlist was built.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion, while loadedPlaylist is
            // replaced by the expanded one below.
            AudioService.onPlaylistExpanded(oldPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // Saving comes after the EXPANDED broadcast, so receivers may see the expanded
            // playlist before PLAYLIST_SAVED or an error arrives.
            if (saveFile) {
              // save the expanded playlist under the given filename
              savePlaylist(expandedPlaylist, filename);
            }
          } else { // error message
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else { // error message
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING at once when nothing is loaded or the
        // filename is null or empty.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
}
