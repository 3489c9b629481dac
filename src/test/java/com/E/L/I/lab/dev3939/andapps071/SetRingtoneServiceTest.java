/*
 * Drives SetRingtoneService one intent at a time and checks the result three ways: the local
 * broadcasts it sends, the default sound URI RingtoneManager reports for each type, and the rows
 * and bytes the media store returns. Each request builds a fresh service and calls onHandleIntent
 * directly. The main looper is then run so that replies arrive before the asserts. The sources
 * covered are an asset, an HTTP download, a stream, a bad type and the offline cache.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService copies a track into the media store (Robolectric's FakeMediaProvider keeps
 * the files under the public directories), makes it the default sound of its type and answers by
 * local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's extras and broadcast actions; replies keep only what follows it, so
     * each reads RINGTONE_SET or ERROR.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps071.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<String>();
    /**
     * Collects replies in arrival order, so a whole sequence compares as one string such as
     * "[ERROR, RINGTONE_SET]".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getAction().substring(P.length()));
        }
    };

    /**
     * LocalBroadcastManager.getInstance returns one instance per process, so the receiver is
     * removed after each test to keep it from recording later tests' replies.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if each of its categories is in the filter, so this admits
        // replies that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static AudioItem item(String title, String uri, AudioItem.SourceType source) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.artist = "The Tones";
        item.uri = uri;
        item.source = source;
        return item;
    }

    /**
     * create() gives the service its context, but onHandleIntent runs on this thread, not a
     * worker. Idling the main looper afterwards delivers the broadcasts it queued.
     */
    private void handle(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytesOf(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 and writes only count bytes each time, since the last chunk
        // is usually shorter than the buffer.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /** The media store row of the default sound of a type: display name, title, artist, flags. */
    private String row(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            StringBuilder row = new StringBuilder();
            // Joins every column with "|", RELATIVE_PATH first, so a row compares as one string;
            // the last four columns are the ringtone, notification, alarm and pending flags.
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            return row.toString();
        }
    }

    /** The bytes of the default sound of a type, read back through the media store. */
    private byte[] soundOf(int type) throws Exception {
        return bytesOf(app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
    }

    /**
     * Counts every audio row on the primary external volume, which shows how many copies the
     * service has left behind.
     */
    private int audioFiles() {
        try (Cursor c = app.getContentResolver().query(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        AudioItem track = item("Track 1: A/440", "track1.ogg", AudioItem.SourceType.ASSET);
        handle(track, "Audio232590", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[RINGTONE_SET]", replies.toString());
        // The display name has the title's ':' and '/' turned into '_' and takes ".ogg" from the
        // file. It sits under Notifications/ with only IS_NOTIFICATION set and IS_PENDING cleared.
        assertEquals("Notifications/|Track 1_ A_440.ogg|Track 1: A/440|The Tones|0|1|0|0",
                row(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(bytesOf(app.getAssets().open("Audio232590/track1.ogg")), soundOf(RingtoneManager.TYPE_NOTIFICATION));
        // Only the requested type changes; the ringtone setting stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Setting it again replaces this app's earlier copy instead of adding a numbered one.
        Uri first = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        handle(track, "Audio232590", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", replies.toString());
        // The second copy gets a new URI, yet audioFiles stays 1 below, so the first row was
        // replaced rather than kept beside it.
        assertTrue(!first.equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals("Notifications/|Track 1_ A_440.ogg|Track 1: A/440|The Tones|0|1|0|0",
                row(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(1, audioFiles());
    }

    @Test
    public void downloadedTrackBecomesTheAlarm() throws Exception {
        final byte[] song = "ID3 not really an mp3".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back from getAddress to build
        // base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /song.mp3 has a handler, so a request for /missing.mp3 gets the server's 404.
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The failed download must send ERROR and leave the alarm unset before the good one is
            // tried.
            handle(item("Wake", base + "/missing.mp3", AudioItem.SourceType.FILE), null, RingtoneManager.TYPE_ALARM);
            assertEquals("[ERROR]", replies.toString());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

            handle(item("Wake", base + "/song.mp3", AudioItem.SourceType.FILE), null, RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopping the server in finally frees the port even when a step above throws.
            server.stop(0);
        }

        assertEquals("[ERROR, RINGTONE_SET]", replies.toString());
        // The name Wake.mp3 takes its extension from the URL path, and only IS_ALARM is set.
        assertEquals("Alarms/|Wake.mp3|Wake|The Tones|0|0|1|0", row(RingtoneManager.TYPE_ALARM));
        assertArrayEquals(song, soundOf(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamAndBadTypeAreRefused() {
        // Two refusals: a STREAM item, and type 3, which equals none of TYPE_RINGTONE (1),
        // TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
        handle(item("Radio", "http://127.0.0.1:9/;", AudioItem.SourceType.STREAM), null,
                RingtoneManager.TYPE_RINGTONE);
        handle(item("Track 1", "track1.ogg", AudioItem.SourceType.ASSET), "Audio232590", 3);

        assertEquals("[ERROR, ERROR]", replies.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Neither refusal leaves a row in the media store.
        assertEquals(0, audioFiles());
    }

    @Test
    public void cachedTrackIsTakenFromTheOfflineCache() throws Exception {
        String uri = "http://127.0.0.1:9/cached.mp3";
        File file = new File(app.getFilesDir(), "cached.mp3");
        byte[] song = "cached bytes".getBytes("UTF-8");
        Files.write(file.toPath(), song);
        // Builds a cache map whose entry for uri points at the local file with its flag set, and
        // installs it under "audio_cache.dat".
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(uri, file.getPath());
        cache.setFlag(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            handle(item("Ring", uri, AudioItem.SourceType.FILE), null, RingtoneManager.TYPE_RINGTONE);
        } finally {
            // Clearing the map in finally keeps this entry from outliving the test.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }

        assertEquals("[RINGTONE_SET]", replies.toString());
        // The sound holds exactly the bytes written to the cached file.
        assertArrayEquals(song, soundOf(RingtoneManager.TYPE_RINGTONE));
    }
}
