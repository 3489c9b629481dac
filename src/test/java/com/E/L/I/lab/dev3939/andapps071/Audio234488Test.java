/*
 * Binds the shared AudioScreenTest checks to the screen Audio234488, its playlist manager, asset
 * folder and track arrays, and adds two tests: a stream whose status page turns bad, and a track
 * that fails to play. FeedScreen and FeedManager pass their resources through feedArrays for the
 * base feed test. missingAssetShowsTitleOnly is left at its default of false, so the base
 * missing-asset test expects the failure toast at once.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;

/**
 * The jobs of the screen Audio234488, run by AudioScreenTest; then its own: a stream whose
 * status page goes bad, the error title of a track that cannot play.
 */
public class Audio234488Test extends AudioScreenTest<Audio234488> {

    @Override
    protected Class<Audio234488> screenClass() {
        return Audio234488.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio234488_PlaylistManager> managerClass() {
        return Audio234488_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        // The base title check strips "Audio" from this name, so it expects the screen title
        // "Audio 234488".
        return "Audio234488";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio234488_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio234488_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio234488_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio234488_track_types;
    }

    /** Audio234488 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio234488 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio234488_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void aStreamsStatusShowsAndABadStatusPageIsNotAskedForAgain() throws Exception {
        // The first request gets the live page, and every later one gets NO_STATUS_PAGE.
        try (PageServer server = statusServer(LIVE_STATUS_PAGE, NO_STATUS_PAGE)) {
            streamOf(0, server);
            assertEquals(liveStatusInfo(0), infoOf(0));

            assertEquals(titleOnlyInfo(0), infoOf(0));
            assertEquals(titleOnlyInfo(0), infoOf(0));
            // The second lookup fetched the bad page and the third made no request, so the count
            // stops at 2.
            assertEquals(2, server.requests());
        }
    }

    @Test
    public void aTrackThatCannotPlayShowsTheServicesError() throws Exception {
        // The track's uri becomes a name with no asset behind it, so starting row 2 fails.
        harness.audioService.getPlaylist().getItem(2).uri = "missing.ogg";
        harness.row(2).performClick();
        harness.settle();

        assertTrue(harness.audioService.isStopped());
        // After the failure the title area shows error_playing_track filled in with row 2's title,
        // not the bare title.
        assertEquals(screen.getString(R.string.error_playing_track, title(2)), harness.text(R.id.track_title));
    }
}
