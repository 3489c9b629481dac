/*
 * Runs an Android service that owns the current audio cache map, which is keyed by download URI.
 * It drives four helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater) by starting them with intents, and it handles their result broadcasts in four
 * inner receivers registered in onCreate. Requests arrive through onStartCommand actions, the
 * AudioCacheListener methods, downloadFile and switchFile; each one updates the map and then
 * reports the outcome with its own AudioCache local broadcasts. Maps for every cache file are held
 * in a static registry keyed by file name. A count of active downloads keeps the service in the
 * foreground with a progress notification, and when that count reaches zero the current map is
 * saved if it has changed since the last save.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global provider of the cache map
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Name of the cache file whose map is held in cacheMap; it stays empty until setCurrentFile
     * runs. Download and cancel intents carry this name, so FileDownloaderReceiver can tell
     * whether a result belongs to the current map.
     */
    private String currentFile = "";
    /**
     * Cleared once a load of the same name starts or finishes; when it is non-empty at the end of
     * a save, the saver receiver loads it.
     */
    private String nextFile = "";
    /**
     * Keys of downloads that are in flight for this service. The set is set back to null, not left
     * empty, once its last key is removed, so isPending and addPendingFile check for null first.
     */
    private Set<String> pendingFiles;
    /**
     * Built lazily and reused, so each progress update changes the same builder and only its
     * content text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Raised once by every downloadFile call that passes the pending check, lowered by
     * finishDownload, and clamped at 0.
     */
    private int activeDownloads;
    /**
     * Name of the file the saver is writing; startSave sets it, and the saver receiver clears it
     * on any result for that name. While it is set, a second save of the same name is skipped.
     */
    private String savingFile;
    /**
     * Name of the file a normal load is reading; loadFile sets it, and the loader receiver clears
     * it. Merge loads started by requestLoad never set it.
     */
    private String loadingFile;
    /**
     * Millisecond timestamp that status changes and loads bump; hasChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, so a save that is cancelled or fails leaves the map still
     * counted as changed.
     */
    private long lastSaveTime;
    private AudioCacheListener.StatusListener listener; // see AudioCacheService.statusListener
    /**
     * Static registry shared by every instance of this service, created lazily by putCacheMap. As
     * a ConcurrentHashMap it can be read and written from different threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Attached to each map that becomes current. A successful delete sends DELETED with the key
     * and path; a failed delete sends ERROR with a formatted message and the key in FILE.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
         public final void onDeleteResult(@NonNull String itemKey, @NonNull String itemPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(itemKey, itemPath);
            } else {
                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file,itemPath));
            }
        }
    };

    /**
     * Created with the instance; onCreate replaces it only when it is null or the shared empty
     * map, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Handles the results of AudioCacheUpdater, which requestSetDownloaded starts in order to
     * record a download in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On SAVED, the autoplay PendingIntent is fired first if one was requested, and then
            // DOWNLOADED is announced. Events with a missing or empty key are ignored.
            if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is swallowed, so the DOWNLOADED
                                // broadcast below still goes out.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key pending here ends a download, because only those keys were
                    // counted in activeDownloads by this instance; any other key just gets the
                    // broadcast.
                    boolean finishDownload = isPending(key);
                    if (finishDownload) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean finishDownload = isPending(key);
                    if (finishDownload) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean finishDownload = isPending(key);

                    if (finishDownload) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheUpdater to record key as downloaded at path in the cache file named file. It
     * returns without doing anything if any of the three strings is null or empty.
     */
    private void requestSetDownloaded(@Nullable String file, @Nullable String key, @Nullable String path, @Nullable Intent extra) {
        if (file == null || file.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent setDownloaded = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (extra != null) {
            // The original extras are copied before the three explicit ones, so those three
            // override any same-named values, while extras such as AUTOPLAY and AUTOPLAY_INTENT
            // are passed on.
            setDownloaded.putExtras(extra.getExtras());
        }
        setDownloaded.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUDIO_CACHE_FILENAME", file);
        setDownloaded.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.KEY", key);
        setDownloaded.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PATH", path);
        // Because the updater is started as a foreground service, on API 26 and later it has to
        // call startForeground itself soon after it starts.
        ContextCompat.startForegroundService(this, setDownloaded);
    }

    /**
     * Handles FileDownloader broadcasts. Each event is acted on only when its AUDIO_CACHE_FILENAME
     * equals currentFile, or when the current map reports the key as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUDIO_CACHE_FILENAME");
            // A missing file name makes this false, so such an event counts only through the
            // isDownloaded check.
            boolean current = (filename != null && filename.equals(currentFile));
            if ("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH");
                        // pendingFiles is a set, so a key that downloadFile has already added is
                        // still held only once.
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingFile(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH");
                        // The flag and the status are both updated in the current map, even for an
                        // event that named another file, as long as the key passed the check
                        // above.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before removePending, which would otherwise make isPending
                        // false. Example: two downloads are running for the current file, so
                        // activeDownloads is 2; the first DOWNLOADED drops it to 1 with no save,
                        // and the second drops it to 0, which saves the map and leaves the
                        // foreground.
                        boolean finishDownload = current || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key, path);
                        if (finishDownload) {
                            // This downloading is "running" and needs to be ended
                            finishDownload();
                        }
                    }

                    // Also runs when the block above has already handled the key, so a download
                    // for another file can update both that file's map, through the updater, and
                    // the current map.
                    if (!current) {
                        // We've finished downloading for file 'key' in another cache and need to update it
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH");
                        requestSetDownloaded(filename, key, path, intent);
                    }

                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isDownloaded(key)) {
                        long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps071.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps071.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH");
                        String filePath = "";
                        if (path != null) {
                            // Shows only the last path segment; for example, a path of
                            // /data/cache/a.mp3 gives the text a.mp3.
                            filePath = fileNameOf(path);
                        }
                        Notification progressNotification = getNotificationBuilder().setContentText(filePath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Uses the same id as startForeground in downloadFile, so the foreground
                        // notification is replaced in place instead of a second one appearing.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isDownloaded(key)) {
                        // The status is always set for events that pass the check, but the
                        // active-download slot is released only for current-file events or keys
                        // pending here.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean finishDownload = current || isPending(key);
                        if (finishDownload) {
                            removePending(key);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is sent in the FILE extra of the ERROR
                        // broadcast; otherwise broadcastError sends an empty FILE.
                        String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILE", message);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean finishDownload = current || isPending(key);
                        if (finishDownload) {
                            removePending(key);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE come from requestLoad and
     * fold another file into the current map; unflagged loads come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // LOADED is broadcast only if the merge took place, meaning a map was
                        // registered under filename and that name is not the current file.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load takes effect only if it is for the current file. If the
                        // map registered under that name is still cacheMap, setCurrentFile only
                        // reattaches the listeners; if the map differs, the old map is merged into
                        // it.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                // A cancel is reported only for the name held in loadingFile; a cancel for any
                // other name is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Records the missing file in preferences, so requestLoad never asks for it
                    // again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without being recorded, so a later
                // requestLoad for that file tries again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for savingFile only. Every outcome clears savingFile, so the next
     * startSave for that name is not skipped, and then starts any load queued in nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only success records the save time; after a cancel or an error,
                    // hasChangedSinceSave stays true and the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }

            } else if ("com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Registers cacheMap under filename, or removes that name when cacheMap is null. A null or
     * empty filename does nothing.
     */
    public static void putCacheMap(@Nullable final String filename, @Nullable AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(@Nullable final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    private void saveCurrent() {
        // Saves only when a change is newer than the last save. Example: a change at 1000 and a
        // save at 900 starts a save; with no change since the service started, both are 0 and
        // nothing happens.
        if (hasChangedSinceSave()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Sets the flag notfound_<filename> in the private preferences file AudioCacheService, the
     * same key that requestLoad reads. apply writes it in the background. The method is static, so
     * the loader receiver passes the outer service as the context.
     */
    private static void markNotFound(@NonNull final Context context, @Nullable final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes the map that the loader registered under filename the current map, after copying the
     * current map's entries into it. It then deletes that file's stored copy, marks the name as
     * not found and unregisters it. It returns false for a null or empty name, for the current
     * file, or when no map is registered under that name.
     */
    private boolean mergeAndDelete(@Nullable final String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }
        boolean ok = false;

        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap != null) {
            if (newCacheMap != null) {
                newCacheMap.deleteCallback = mapListener;
                newCacheMap.statusListener = statusListener;
                if (newCacheMap != cacheMap && cacheMap != null) {
                    newCacheMap.merge(cacheMap);
                }
                cacheMap = newCacheMap;
                // The merged map is registered under the current file's name, so the next save of
                // the current file writes the merged entries.
                putCacheMap(currentFile, cacheMap);
            }
            ok = true;
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs asynchronously, and its result is ignored.
            File cacheFile = getFileStreamPath(filename);
            final String cachePath = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.ResultListener() {
                    @Override
                    public void onResult(boolean deleted) {
                        // The outcome of deleting the merged cache file is not used
                    }
                });
                task.execute(cachePath);
            }
            // The name is marked even if the delete fails or no file existed, so the same file is
            // never merged twice.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
        return ok;
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. Examples:
     * "x\y.mp3" gives "y.mp3", "a/b\c.mp3" gives "b\c.mp3" because '/' is checked first,
     * "song.mp3" is returned unchanged, and "dir/" gives "".
     */
    static String fileNameOf(@NonNull final String filePath) {
        if (filePath == null) {
            return "";
        }
        int pos;
        pos = filePath.lastIndexOf('/');
        if (pos < 0) {
            pos = filePath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return filePath.substring(pos + 1);
        }
        return filePath;
    }

    /**
     * Saves the current in-memory map under the given name, whichever file that name refers to;
     * startSave also registers the map under that name.
     */
    private void saveCache(@Nullable String filename) {
        startSave(filename, cacheMap);
    }

    private void addPendingFile(@Nullable String filename) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(filename);
    }

    /**
     * The channel id "audio_cache" matches the one created in createNotificationChannel. Ongoing
     * status keeps the user from swiping it away, and only-alert-once stops repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Pairs with the increment in downloadFile. At zero the current map is saved if it changed and
     * the notification is removed. The count is clamped at 0, so extra calls, such as for a
     * current-file event that was never counted here, cannot push it negative.
     */
    void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    void removePending(@Nullable final String filename) {
        if (pendingFiles != null) {
            pendingFiles.remove(filename);
            // Dropping the empty set lets isPending return false straight away and makes
            // addPendingFile start a new set.
            if (pendingFiles.isEmpty()) {
                pendingFiles = null;
            }
        }
    }

    boolean isPending(@Nullable final String filename) {
        return (pendingFiles != null && filename != null && pendingFiles.contains(filename));
    }

    /**
     * Makes filename current. With no registered map, a fresh map is registered and a load is
     * started to fill it. With a registered map, that map is reused. Either way, when deleteOld is
     * set the old map's entries are merged into it first.
     */
    private void setCurrentFile(@Nullable final String filename, boolean deleteOld) {

        // Both branches replace cacheMap, but currentFile is updated only at the end, so it still
        // names the old file while the merge runs.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (deleteOld && oldCacheMap != null) {
                cacheMap.merge(oldCacheMap);
            }
            cacheMap.statusListener = statusListener;
            // The fresh map is registered under filename before loadFile starts the loader;
            // loadFile skips the request if that name is already loading.
            putCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            // Listeners are reattached each time a registered map becomes current, replacing
            // whatever callbacks it held.
            newCacheMap.deleteCallback = mapListener;
            newCacheMap.statusListener = statusListener;
            if (deleteOld) {
                if (cacheMap != null && newCacheMap != cacheMap) {
                    newCacheMap.merge(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        currentFile = filename;

    }

    /**
     * Registers the map under filename and starts AudioCacheSaver as a foreground service. The
     * intent carries only the file name. A null or empty name, or a null map, does nothing.
     */
    private void startSave(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A second request for a file that is already being saved is dropped rather than
            // queued, so changes made after the first save started wait for a later save.
            if (filename.equals(savingFile)) {
                // Already underway for this file
                return;
            }
            Intent save = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            save.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, save);
        }

    }

    /**
     * Starts AudioCacheLoader with a plain startService, not as a foreground service. The loader
     * receiver clears loadingFile when LOADED, CANCELLED, FILE_NOT_FOUND or ERROR arrives for this
     * name.
     */
    void loadFile(@Nullable String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                // Load is already underway for this file
                return;
            }
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Sends an ERROR with an empty FILE extra, for failures that have no key or message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILE","");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError but fills FILE with the item key and ERROR_MESSAGE
     * with the text.
     */
    final void broadcastErrorMessage(@Nullable String file, @Nullable String message) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE", message);
        msgIntent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILE", file);
        broadcaster.sendBroadcast(msgIntent);
    }

    final void broadcastCancelled(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The DOWNLOADING, DOWNLOADED and DELETED broadcasts all use the FROM_URI and TO_PATH extra
     * names, which are also the names the downloader sends to this service.
     */
    final void broadcastDownloading(@Nullable String URI, @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", URI);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(@Nullable String URI, @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", URI);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(@Nullable String URI, @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", URI);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The three setters forward to the current map and do nothing once onDestroy has set the map
     * to null.
     */
    @Override
    public final void setItemProgress(String URIStr, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(URIStr, percent);
        }
    }

    @Override
    public final void setItemStatus(String URIStr, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(URIStr, state);
        }
    }

    @Override
    public final void setItemFlag(String URIStr, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(URIStr, flag);
        }
    }

    /**
     * Attached to every map made current. Each status change bumps lastChangeTime, so the next
     * saveCurrent writes it, then sends STATUS_CHANGE and finally notifies listener if one is set.
     */
    private AudioCacheListener.StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(@Nullable String URIStr, @NonNull CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(URIStr, state);
            if (listener != null) {
                listener.onStatusChanged(URIStr,state);
            }
        }
    };

    @Override
    public final boolean isDownloaded(String URIStr) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(URIStr);
        }
        return false;
    }

    @Override
    public final boolean isCached(String URIStr) {
        if (cacheMap != null) {
            return cacheMap.isCached(URIStr);
        }
        return false;
    }

    @Override
    public final String getItemPath(String URIStr) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(URIStr);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(@Nullable String URIStr) {
        if (cacheMap != null) {
            return cacheMap.getItem(URIStr);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean download(@Nullable String URIStr) {
        // Downloads without overwriting and without autoplay; see downloadFile for the return
        // value.
        return downloadFile(URIStr,false,false,null);
    }

    @Override
    public final void cancelDownload(@Nullable String URIStr) {
        // Asks the downloader to cancel only if the item is QUEUED or DOWNLOADING. The status
        // change then arrives later through the downloader's CANCELLED broadcast.
        if (cacheMap != null && URIStr != null && URIStr.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(URIStr);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps071.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", URIStr);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(@NonNull final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            if (CachePreferences.isCacheEnabled() && this.cacheMap.isCached(key)) {
                final String path = this.cacheMap.getItemPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (!file.exists()) {
                        // A missing file is treated as deleted: the item is reset to READY at
                        // once, and no DELETED broadcast is sent.
                        this.cacheMap.setFlag(key, false);
                        this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        return true;
                    }
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.ResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                            // The callback reads the cacheMap field when it runs, so the reset
                            // applies to whichever map is current at that moment.
                            if (result) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                // Broadcast that the file was deleted
                                broadcastDeleted(key, path);
                            } else {
                                // Broadcast a failure
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                // No path for this item
                return true;
            }
        }
        return false;
    }

    /**
     * The state is sent as its enum name string, so state must be non-null; name() is called on it
     * directly.
     */
    private void broadcastStatusChange(@Nullable String key, @Nullable CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.STATUS", state.name());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load filename for merging into the current map, unless the file was
     * marked not found or is the current file. filename must be non-null, because length() is
     * called first. These loads do not set loadingFile, so they can run alongside a normal load.
     */
    @Override
    public final void requestLoad(@Nullable String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean loadDeleted = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                loadDeleted = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        if (!loadDeleted && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Starts a download into the current cache. An already pending key returns true without being
     * counted again. Otherwise the service enters the foreground before any check, so every early
     * return calls finishDownload to balance the increment. Returns true when the item is already
     * cached on disk or the downloader was started, and false for bad input, a missing map or
     * caching turned off.
     */
    public final boolean downloadFile(@NonNull String URIStr, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        if (isPending(URIStr)) {
            // This is still pending, so return true as if it was okay
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap == null || URIStr == null || URIStr.length() <= 0) {
            finishDownload();
            return false;
        }

        if (!overwrite) {
            if (cacheMap.isCached(URIStr)) {
                String filePath = cacheMap.getItemPath(URIStr);
                // If the recorded file is gone, the item is downloaded again, even though the map
                // still lists it as cached.
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(URIStr, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", URIStr);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH", filePath);
                    broadcaster.sendBroadcast(intent);
                    // Balances the increment above, because no downloader result will arrive to do
                    // it.
                    finishDownload();

                    return true;
                }
            }
        }
        if (!CachePreferences.isCacheEnabled()) {
            finishDownload();
            return false;
        }
        cacheMap.setStatus(URIStr, CacheItem.CacheState.QUEUED);
        // The mkdirs result is ignored; a directory that already exists is fine.
        File baseDir = new File(cacheMap.getDirectory());
        baseDir.mkdirs();
        String toPath = cacheMap.getDownloadPath(URIStr);
        cacheMap.setPath(URIStr, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", URIStr);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH", cacheMap.getItemPath(URIStr));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.ACCEPT_HEADER", "audio/*"); // We only want 'audio'
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", autoplay);
        // The current file name goes with the request, so the downloader's broadcasts can be
        // matched against currentFile in FileDownloaderReceiver.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.OVERWRITE", false);
        List<String> badMimeTypes = new ArrayList<String>();

        // Files need the right mime type
        badMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps071.extra.UNACCEPTABLE_MIME_TYPES", (ArrayList<String>) badMimeTypes);
        startService(intent);

        // From this point on, the downloader's results release this key and its active-download
        // slot.
        addPendingFile(URIStr);
        return true;
    }

    /**
     * With a current file set, the current map is registered and saved under its name, and then
     * setCurrentFile runs without merging, so the new file keeps its own entries. With no current
     * file yet, entries gathered in the unnamed map are merged into the new file's map. filename
     * must be non-null.
     */
    public final void switchFile(@Nullable String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                // Already the current file
                return;
            }
            if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
            } else {
                setCurrentFile(filename, true);
                return;
            }
        }
        setCurrentFile(filename, false);
        return;
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict, so equal timestamps, including both still 0, count as
        // unchanged.
        return (lastChangeTime > lastSaveTime);
    }

    private void createNotificationChannel() {
        // A channel is required on API 26 and later; this one uses low importance, no lights and
        // no vibration, and stays hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set up first, because the receiver registrations and every broadcast
        // method depend on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        // The shared empty map is replaced, so that listeners are never attached to a map other
        // code may also hold.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Each receiver is registered only once, with a filter listing its actions plus
            // CATEGORY_DEFAULT.
            IntentFilter downloaderFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFile and loadingFile at registration means a new instance does
                // not skip a save or load because of a stale name.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.SAVED");
            fileFilter.addAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.CANCELLED");
            fileFilter.addAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, fileFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Switching on a null action throws, so every start intent must carry an action.
        // START_NOT_STICKY means the system does not restart the service after killing it.
        switch (intent.getAction()) {
            case "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.SAVE_CACHE": {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is
                    // given, and do nothing if there is none.
                    if (currentFile != null && currentFile.length() > 0) {
                        filename = currentFile;
                    } else {
                        break;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save always starts, subject only to the duplicate
                // check in startSave.
                if (!onlyIfChanged) {
                    saveCache(filename);
                } else {
                    if (hasChangedSinceSave()) {
                        saveCache(filename);
                    }
                }
                break;
            }
            case "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.LOAD_CACHE": {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        filename = currentFile;
                    } else {
                        break;
                    }
                }
                // Loads without making the file current; the LOADED handler switches maps only
                // when the name equals currentFile.
                loadFile(filename);
                break;
            }
            case "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.SET_ITEM": {
                break;
            }
            case "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DOWNLOAD": {
                String URIStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.OVERWRITE", false);
                downloadFile(URIStr, overwrite,intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY",false),(PendingIntent)intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT"));
                break;
            }
            case "com.E.L.I.lab.dev3939.andapps071.AudioCache.action.DELETE": {
                String URIStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                // A null or empty URI leaves deleteItem returning false, so nothing happens.
                deleteItem(URIStr);
                break;
            }
            default:
            {
                break;
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saving, so the result of the final saveCurrent is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();
        if (cacheMap != null) {
            // The map may still be held in the static registry, so its callbacks are cleared to
            // stop it from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each call.
        return new ServiceBinder<AudioCacheService>(this);
    }
}
