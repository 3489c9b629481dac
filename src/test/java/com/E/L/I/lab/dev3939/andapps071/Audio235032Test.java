/*
 * Binds the shared AudioScreenTest checks to the screen Audio235032, its playlist manager, asset
 * folder and track arrays, and adds one test with two streams side by side. FeedScreen and
 * FeedManager pass their resources through feedArrays for the base feed test.
 * missingAssetShowsTitleOnly returns true, so the base missing-asset test expects the title-only
 * dialog first.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;

/**
 * The jobs of the screen Audio235032, run by AudioScreenTest; then its own: a stream's status
 * beside a stream with a bad status page.
 */
public class Audio235032Test extends AudioScreenTest<Audio235032> {

    @Override
    protected Class<Audio235032> screenClass() {
        return Audio235032.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio235032_PlaylistManager> managerClass() {
        return Audio235032_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        return "Audio235032";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio235032_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio235032_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio235032_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio235032_track_types;
    }

    @Override
    protected boolean missingAssetShowsTitleOnly() {
        return true;
    }

    /** Audio235032 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio235032 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio235032_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void aStreamShowsItsStatusAndOneWithABadStatusPageIsNotAskedAgain() throws Exception {
        // One server per stream gives each its own request count, and both servers close when the
        // block ends.
        try (PageServer good = statusServer(LIVE_STATUS_PAGE); PageServer bad = statusServer(NO_STATUS_PAGE)) {
            streamOf(0, good);
            streamOf(1, bad);
            // Row 0's server answers the live page to every request, so its status shows in full.
            assertEquals(liveStatusInfo(0), infoOf(0));

            // The first pass fetches the bad page; the second must be answered without asking
            // again.
            for (int i = 0; i < 2; i++) {
                assertEquals(titleOnlyInfo(1), infoOf(1));
            }
            // Row 1's server saw one request across both lookups; row 0's count is not checked.
            assertEquals(1, bad.requests());
        }
    }
}
