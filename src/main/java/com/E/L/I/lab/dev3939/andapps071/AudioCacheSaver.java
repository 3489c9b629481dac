/*
 * Worker service that saves one cache map per intent. It takes the map AudioCacheService holds
 * under the file name, writes it through save and broadcasts SAVED, CANCELLED or ERROR with that
 * name. It enters the foreground when created and leaves it after each intent. AudioCacheUpdater
 * shares save and buildNotification.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file of the
 * app's files directory. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so the two workers keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
            // Null when no map is registered under the name, which sends ERROR without touching
            // the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            String result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.ERROR";
            if (map != null) {
                try {
                    save(this, filename, map);
                    result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.SAVED";
                } catch (InterruptedIOException e) {
                    result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.CANCELLED";
                } catch (IOException e) {
                    result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheSaver.broadcast.ERROR";
                }
            }
            Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Runs for null intents too, so the notification is removed after every intent.
        stopForeground(true);
    }

    /** Writes the map beside the file first, then puts it in the file's place. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // The map is written to filename.tmp, and the stream is closed before the rename.
        try (OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
        File written = context.getFileStreamPath(filename + ".tmp");
        // The real file is replaced only after a complete write, so a failed write leaves the
        // previous file in place. If the rename fails, the temporary file is removed and the save
        // throws.
        if (!written.renameTo(context.getFileStreamPath(filename))) {
            written.delete();
            throw new IOException("Unable to save " + filename);
        }
    }

    /** The quiet notification that the cache file workers show on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
