/*
 * Runs the shared AudioScreenTest checks against Audio232590 by answering the base class's hooks
 * with its screen and manager classes, asset folder and track array ids, then adds three tests of
 * its own. FeedScreen and FeedManager are the screen and manager with getResources passed through
 * feedArrays, so both sides read the same replacement arrays. The tests drive the screen through
 * harness and the helpers the base class provides.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;

/**
 * The jobs of the screen Audio232590, run by AudioScreenTest; then its own: a stream's
 * Shoutcast status, the shared text, an info dialog kept across a rotation.
 */
public class Audio232590Test extends AudioScreenTest<Audio232590> {

    @Override
    protected Class<Audio232590> screenClass() {
        return Audio232590.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio232590_PlaylistManager> managerClass() {
        return Audio232590_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        return "Audio232590";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio232590_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio232590_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio232590_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio232590_track_types;
    }

    /** Audio232590 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio232590 {
        /**
         * The manager below overrides getResources the same way; if only one side did, screen and
         * manager would read different track arrays.
         */
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio232590_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void trackInfoOfAStreamShowsItsShoutcastStatus() throws Exception {
        // try-with-resources shuts the status server down even when an assertion fails.
        try (PageServer server = statusServer(LIVE_STATUS_PAGE)) {
            streamOf(2, server);
            assertEquals(liveStatusInfo(2), infoOf(2));
        }
    }

    @Test
    public void sharedTextNamesArtistAlbumYearAndAddress() throws Exception {
        Playlist list = harness.audioService.getPlaylist();
        list.getItem(0).artist = "Ann";
        list.getItem(0).year = "1999";
        list.getItem(1).album = "Sines";
        // Item 2 becomes a FILE source with an http address, the case where the shared text
        // carries the address instead of tags.
        list.getItem(2).source = AudioItem.SourceType.FILE;
        list.getItem(2).uri = "http://127.0.0.1/e.mp3";

        // Item 0 with artist Ann and year 1999 gives "(Ann, 1999)"; item 1 with only an album
        // gives "(Sines)"; item 2 gives the address after a space.
        assertEquals("Listening to " + title(0) + " (Ann, 1999)", shareOf(0));
        assertEquals("Listening to " + title(1) + " (Sines)", shareOf(1));
        assertEquals("Listening to " + title(2) + " http://127.0.0.1/e.mp3", shareOf(2));
    }

    @Test
    public void rotationKeepsAnOpenInfoDialog() throws Exception {
        harness.contextMenu(1, R.string.audio_context_menu_track_info);
        shownInfoDialog();

        harness.controller.recreate();
        harness.settle();
        // The system shows the managed dialogs again after a rotation; Robolectric leaves it to us.
        Audio232590 rotated = (Audio232590) harness.controller.get();
        // A new instance proves the activity was really recreated, and showingTrackInfo shows the
        // open-dialog state carried over to it.
        assertTrue(rotated != screen && rotated.showingTrackInfo);
        rotated.showDialog(2);

        // The reopened dialog must still describe track 1, the one picked before the rotation.
        assertEquals(taggedInfo(1), infoDialog());
    }
}
