/*
 * onHandleIntent reads the type, track and asset folder from the intent extras, then checks the
 * type and the track before anything is written. store opens the track's bytes through open, which
 * tries the asset, then the offline cache, then a download. It writes those bytes into the public
 * directory and returns the media store uri, which then becomes the default sound for the type.
 * Every failure, whether a bad extra, an I/O error or a refused insert, ends in the ERROR reply
 * and not in a thrown exception.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the
 * media store, makes it the default sound of its type and answers RINGTONE_SET or ERROR by local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Used for both the connect and read timeouts of a download in open, so each wait is capped at
     * 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The type is read outside the try so that the ERROR reply can carry it too. A missing
        // intent or extra gives -1, which directoryFor rejects.
        int type = intent != null
                ? intent.getIntExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", -1) : -1;
        try {
            AudioItem item = intent != null
                    ? (AudioItem) intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_ITEM") : null;
            String folder = intent != null
                    ? intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.AUDIO_FOLDER") : null;
            // The type is checked before the track, so an invalid type is reported even when the
            // track is missing too.
            String directory = directoryFor(type);
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IllegalArgumentException("No track");
            }
            if (item.source.isLiveStream()) {
                throw new IllegalArgumentException("A live stream cannot be a ringtone");
            }
            // The default sound is set only after store has returned a uri, so a failed copy
            // leaves the current default unchanged.
            Uri uri = store(item, folder, directory, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_SET", type, null);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null", so the ERROR
            // reply always has a message extra.
            reply("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR", type, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Maps the three RingtoneManager types to their public directories. Any other value throws,
     * and that ends in the ERROR reply.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Writes the track into the public directory and inserts it into the media store; returns its
     * media store uri. From Android 10 on the media store places the file (RELATIVE_PATH);
     * before, the file is written directly and registered by its path.
     */
    private Uri store(AudioItem item, String folder, String directory, int type) throws IOException {
        String extension = extensionOf(item.uri);
        // For example, title "My Song?" with a uri ending in "tone.OGG" gives the name "My
        // Song_.ogg".
        String name = fileName(item.title) + "." + extension;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An empty or null title falls back to the file name as the media store title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // When the extension has no known MIME type, none is set here.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Only the flag for the requested type is true, and the file is marked as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before any row or file is created, so a failed open or download
        // leaves nothing behind.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                String relativePath = directory + "/";
                // An earlier copy with the same path and name is removed first, so the insert
                // below can keep this name.
                removeEarlierCopy(resolver, collection, relativePath, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // The row stays pending while its bytes are written and is cleared below only
                // after the copy succeeds.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // A failed write deletes the pending row, so no half-written entry stays in
                    // the media store, and the error is rethrown.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return uri;
            }
            // Before Android 10 the file is written into the public directory and then registered
            // by its absolute path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            // copy closes this output stream itself, including when the copy fails.
            copy(in, new FileOutputStream(file));
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Any existing row for the same path is deleted first, so the overwritten file is not
            // registered twice.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
            return uri;
        } finally {
            // The input is closed on every path, whether the method returns or throws.
            in.close();
        }
    }

    /** Removes the copy of the same track that this app made before, so the new one keeps its name. */
    private static void removeEarlierCopy(ContentResolver resolver, Uri collection, String relativePath, String name) {
        // This matches rows by relative path and display name, the same pair the new insert uses.
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, name}, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                try {
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                } catch (SecurityException e) {
                    // Another app's file: a new name is found for ours.
                }
            }
        } finally {
            cursor.close();
        }
    }

    /** The track's bytes: the asset, else the cached file, else a download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder the asset path is folder + "/" + uri, for example folder "Main" and
            // uri "bell.mp3" give "Main/bell.mp3". Without a folder the uri alone is used.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // The cache is checked before the network, so a cached track needs no download.
        File cached = cachedFile(item);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Only HTTP connections get a status check. Any status other than 200, such as 404 or 206,
        // closes the connection and fails.
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                ((HttpURLConnection) connection).disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
        }
        return connection.getInputStream();
    }

    /** The offline cache's file of the track, or null when the cache has none. */
    private File cachedFile(AudioItem item) {
        // The cache map is looked up by this file name. When no map is available, the track is
        // downloaded instead.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap == null || !cacheMap.isCached(item.uri)) {
            return null;
        }
        File file = new File(cacheMap.getItemPath(item.uri));
        // A cached entry whose file is gone also gives null, so the track is downloaded.
        return file.isFile() ? file : null;
    }

    /**
     * Copies until the end of the input and closes only the output. The caller closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** The extension of the uri's file name, "mp3" when it has none. */
    private static String extensionOf(String uri) {
        // Only the uri's path is used, so a query string does not count. For example,
        // "song.mp3?x=1" gives "mp3", while "track" with no dot, or "file.backup2x" with more than
        // five characters, falls back to "mp3".
        String path = Uri.parse(uri).getPath();
        String last = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot + 1).toLowerCase(Locale.US) : "";
        return extension.matches("[a-z0-9]{1,5}") ? extension : "mp3";
    }

    /** The title as a file name: characters a file system may refuse become "_". */
    private static String fileName(String title) {
        // Letters, digits, space, dot, underscore, parentheses and hyphen are kept. Every other
        // character becomes "_", and the result is trimmed.
        String name = title != null ? title.replaceAll("[^\\p{L}\\p{N} ._()-]", "_").trim() : "";
        // A longer name is cut to 60 characters and trimmed again.
        if (name.length() > 60) {
            name = name.substring(0, 60).trim();
        }
        // An empty name, or one starting with a dot, becomes "track".
        return name.length() > 0 && !name.startsWith(".") ? name : "track";
    }

    private void reply(String action, int type, String errorMessage) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is always sent back, even -1, and the error message is added only on failure.
        reply.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.RINGTONE_TYPE", type);
        if (errorMessage != null) {
            reply.putExtra("com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.ERROR_MESSAGE", errorMessage);
        }
        // The reply is a local broadcast, so only receivers in this app's process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
