package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;

/**
 * The jobs of the screen Audio234360, run by AudioScreenTest; then its own: a stream's status
 * and a bad status page, the shared text.
 */
public class Audio234360Test extends AudioScreenTest<Audio234360> {

    @Override
    protected Class<Audio234360> screenClass() {
        return Audio234360.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio234360_PlaylistManager> managerClass() {
        return Audio234360_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        return "Audio234360";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio234360_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio234360_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio234360_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio234360_track_types;
    }

    /** Audio234360 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio234360 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio234360_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** A stream's status shows in its info; a stream whose status page is bad is not asked again. */
    @Test
    public void streamInfoShowsTheStatusAndABadStatusPageIsAskedOnce() throws Exception {
        // Both streams share one server. The lookup order decides which stream gets which page:
        // stream 1 gets the live page, stream 2 the bad one.
        try (PageServer server = statusServer(LIVE_STATUS_PAGE, "<html>no status here</html>")) {
            streamOf(1, server);
            streamOf(2, server);
            // This must run before stream 2's lookup, or the streams would get each other's pages.
            assertEquals(liveStatusInfo(1), infoOf(1));
            assertEquals(titleOnlyInfo(2), infoOf(2));
            // The repeated lookup of stream 2 makes no request. The two requests are one per
            // stream.
            assertEquals(titleOnlyInfo(2), infoOf(2));
            assertEquals(2, server.requests());
        }
    }

    @Test
    public void sharedTextNamesArtistAlbumYearAndAddress() throws Exception {
        AudioItem item = harness.audioService.getPlaylist().getItem(0);
        item.artist = "Ann";
        item.album = "Sines";
        item.year = "1999";
        // With every field set, the text has all three tags in order, then the address.
        item.source = AudioItem.SourceType.FILE;
        item.uri = "http://127.0.0.1/a.mp3";

        assertEquals("Listening to " + title(0) + " (Ann, Sines, 1999) http://127.0.0.1/a.mp3", shareOf(0));
    }
}
