/*
 * Worker service for the SET_DOWNLOADED action: it records a finished download in the cache map of
 * a named file. It uses the map AudioCacheService has registered under that name, or else the one
 * saved in the file, then saves the file with AudioCacheSaver.save. A local broadcast reports
 * SAVED, CANCELLED or ERROR with the key. SAVED also passes back the path and the autoplay extras
 * of the request.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.PendingIntent;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Marks an item downloaded in a cache file that is not the current one, and saves that file.
 * Runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored with no broadcast, but the foreground state is still dropped
        // below.
        if (intent != null && "com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.KEY");
            String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.PATH");
            // Starts as ERROR, which is what a missing file name or key sends.
            Intent broadcast = new Intent("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.ERROR");
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
                try {
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if (map == null) {
                        // A map loaded here is only saved; it is not registered with
                        // AudioCacheService.
                        map = load(filename);
                    }
                    // setPath comes first, so an older file of the entry is deleted in the
                    // background. The flag then marks the file complete, and setStatus tells the
                    // map's status listener, if one is set.
                    map.setPath(key, path);
                    map.setFlag(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheSaver.save(this, filename, map);
                    broadcast.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.SAVED");
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PATH", path);
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false));
                    // The autoplay extras are copied back unchanged so the receiver can start
                    // playback of the saved file.
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT"));
                } catch (InterruptedIOException e) {
                    broadcast.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.CANCELLED");
                } catch (IOException e) {
                    broadcast.setAction("com.E.L.I.lab.dev3939.andapps071.AudioCacheUpdater.broadcast.ERROR");
                }
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }

    /** The map saved in the file, or a new one when there is no file yet. */
    private AudioCacheMap load(String filename) throws IOException {
        // A missing file gives a new empty map, so the first recorded download creates the file.
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
