/*
 * Worker service that loads one saved cache map per intent. It reads the named file of the app's
 * private files and registers the parsed map with AudioCacheService under that name. It reports
 * the outcome by a local broadcast whose action is LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads a cache map file of the app's files directory and registers the map with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the application context that AudioCacheMap.getDirectory reads, even when no screen
        // has run in this process.
        AppUtils.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME");
        // ERROR is the default, and is also sent when the file name is missing or empty.
        String result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
                result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (InterruptedIOException e) {
                result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.CANCELLED";
            } catch (IOException e) {
                result = "com.E.L.I.lab.dev3939.andapps071.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FILENAME", filename);
        // The merge-and-delete flag is passed back unchanged for the receiver to act on; nothing
        // is merged here.
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
