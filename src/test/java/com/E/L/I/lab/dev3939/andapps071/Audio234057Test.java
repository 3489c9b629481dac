/*
 * Binds the shared AudioScreenTest checks to the screen Audio234057, its playlist manager, its
 * asset folder and its four track arrays, and adds one stream-status test. FeedScreen and
 * FeedManager pass their resources through feedArrays, so the base feed test starts them with a
 * one-feed track list in place of the real arrays. Returning true from missingAssetShowsTitleOnly
 * makes the base missing-asset test expect the title-only dialog, with a toast only when dialog 3
 * comes back.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;

/**
 * The jobs of the screen Audio234057, run by AudioScreenTest; then its own: a stream whose
 * status page goes bad.
 */
public class Audio234057Test extends AudioScreenTest<Audio234057> {

    @Override
    protected Class<Audio234057> screenClass() {
        return Audio234057.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio234057_PlaylistManager> managerClass() {
        return Audio234057_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        // The base title check strips "Audio" from this name, so it expects the screen title
        // "Audio 234057".
        return "Audio234057";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio234057_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio234057_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio234057_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio234057_track_types;
    }

    @Override
    protected boolean missingAssetShowsTitleOnly() {
        return true;
    }

    /** Audio234057 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio234057 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio234057_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // The first status request gets the live page; PageServer repeats its last page, so every
        // later request gets NO_STATUS_PAGE.
        try (PageServer server = statusServer(LIVE_STATUS_PAGE, NO_STATUS_PAGE)) {
            streamOf(2, server);
            assertEquals(liveStatusInfo(2), infoOf(2));
            assertEquals(titleOnlyInfo(2), infoOf(2));
            assertEquals(titleOnlyInfo(2), infoOf(2));
            // Three lookups but two requests: the second lookup fetched the bad page, and the
            // third reached no server.
            assertEquals(2, server.requests());
        }
    }
}
