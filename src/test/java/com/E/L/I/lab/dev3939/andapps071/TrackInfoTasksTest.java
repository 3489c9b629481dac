/*
 * Each test registers canned tags or an exception with Robolectric's shadow retriever for one data
 * source, then starts a task on that source. It waits for the task to finish, then runs the main
 * looper so the listener fires, and checks the single TrackInfo the listener received. Tags must
 * be registered before the task runs, because the shadow answers from that registry. The results
 * list is shared by the listener and the run helper.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AssetInfoTask and RemoteInfoTask read the tags that the retriever (Robolectric's shadow) knows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * JUnit builds a new test instance for each test method, so this list starts empty every time
     * and run can expect exactly one entry.
     */
    private final List<TrackInfo> results = new ArrayList<TrackInfo>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo result) {
            // The listener must be called on the main thread, not on the background worker.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            results.add(result);
        }
    };

    private static AssetFileDescriptor openTrack() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio232590/track1.ogg");
    }

    /** The shadow keys an fd source by the descriptor and its offset. */
    private static DataSource sourceOf(AssetFileDescriptor fd) {
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /**
     * Returns the single TrackInfo passed to the listener, which is null when the task failed.
     */
    private TrackInfo run(TrackInfoTask<?, TrackInfo> task) throws Exception {
        // The value that get returns is ignored; the call only blocks until the background read is
        // done, or throws after 15 seconds.
        task.get(15, TimeUnit.SECONDS);
        // The callback is queued on the main looper, and idling that looper runs it. Without this
        // step, results would still be empty at the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void assetTagsComeBackAndTheFdIsClosed() throws Exception {
        AssetFileDescriptor fd = openTrack();
        // The source is built while the fd is still open, because the task closes it.
        DataSource source = sourceOf(fd);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        // The album artist is set here too, but the expected artist is "The Tones", so the artist
        // tag takes priority when both exist.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        TrackInfo info = run((TrackInfoTask<?, TrackInfo>) new AssetInfoTask(listener).execute(fd));

        assertEquals("The Tones", info.artist);
        assertEquals("Sine Waves", info.album);
        assertEquals("2018", info.year);
        // The task closes the descriptor after reading it, even on success.
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void assetFallsBackToAlbumArtistAndDate() throws Exception {
        AssetFileDescriptor fd = openTrack();
        ShadowMediaMetadataRetriever.addMetadata(sourceOf(fd), MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Various");
        // With no artist or year tag, the album artist "Various" becomes the artist. The date
        // "20190412T000000.000Z" gives the year "2019", its first four characters.
        ShadowMediaMetadataRetriever.addMetadata(sourceOf(fd), MediaMetadataRetriever.METADATA_KEY_DATE, "20190412T000000.000Z");

        TrackInfo info = run((TrackInfoTask<?, TrackInfo>) new AssetInfoTask(listener).execute(fd));

        assertEquals("Various", info.artist);
        assertEquals("", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void missingAssetTagsComeBackEmpty() throws Exception {
        AssetFileDescriptor fd = openTrack();

        TrackInfo info = run((TrackInfoTask<?, TrackInfo>) new AssetInfoTask(listener).execute(fd));

        assertEquals("", info.artist);
        assertEquals("", info.album);
        assertEquals("", info.year);
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void unreadableAssetGivesNullAndClosesTheFd() throws Exception {
        AssetFileDescriptor fd = openTrack();
        ShadowMediaMetadataRetriever.addException(sourceOf(fd), new IllegalArgumentException("not audio"));

        assertNull(run((TrackInfoTask<?, TrackInfo>) new AssetInfoTask(listener).execute(fd)));
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void remoteTagsComeBack() throws Exception {
        String uri = "http://127.0.0.1:8/podcast/episode.mp3";
        // Remote tags are keyed by the URI string, so the task reads them from the shadow without
        // opening the address.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Show");

        TrackInfo info = run((TrackInfoTask<?, TrackInfo>) new RemoteInfoTask(listener).execute(uri));

        assertEquals("Host", info.artist);
        assertEquals("Show", info.album);
        assertEquals("", info.year);
    }

    @Test
    public void unreadableRemoteTrackGivesNull() throws Exception {
        String uri = "http://127.0.0.1:8/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("404"));

        assertNull(run((TrackInfoTask<?, TrackInfo>) new RemoteInfoTask(listener).execute(uri)));
    }
}
