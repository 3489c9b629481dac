/*
 * Runs the shared AudioScreenTest checks against Audio232655 through the base class's hooks, with
 * FeedScreen and FeedManager reading the feed arrays via feedArrays on both sides. It then adds
 * two tests: a stream whose status address serves no status page, and a track whose playback
 * fails.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;

import org.junit.Test;

/**
 * The jobs of the screen Audio232655, run by AudioScreenTest; then its own: a stream without a
 * status page, the error title of a track that cannot play.
 */
public class Audio232655Test extends AudioScreenTest<Audio232655> {

    @Override
    protected Class<Audio232655> screenClass() {
        return Audio232655.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio232655_PlaylistManager> managerClass() {
        return Audio232655_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        return "Audio232655";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio232655_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio232655_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio232655_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio232655_track_types;
    }

    /** Audio232655 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio232655 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio232655_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        try (PageServer server = statusServer(NO_STATUS_PAGE)) {
            streamOf(1, server);
            // Both lookups give only the title; the second must come from what the screen kept
            // from the first.
            assertEquals(titleOnlyInfo(1), infoOf(1));
            assertEquals(titleOnlyInfo(1), infoOf(1));
            // One request in all proves the second lookup never went to the server.
            assertEquals(1, server.requests());
        }
    }

    @Test
    public void aTrackThatCannotPlayShowsTheServiceErrorAsItsTitle() throws Exception {
        // Points item 2 at missing.ogg, so that clicking its row makes playback fail.
        harness.audioService.getPlaylist().getItem(2).uri = "missing.ogg";
        harness.row(2).performClick();
        harness.settle();

        // After the failure the service is stopped, the title view shows "Unable to play " plus
        // the track title, and the play button is visible again.
        assertTrue(harness.audioService.isStopped());
        assertEquals("Unable to play " + title(2), harness.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
