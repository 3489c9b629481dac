/*
 * Runs the shared AudioScreenTest checks against Audio232668 through the base class's hooks,
 * turning on missingAssetShowsTitleOnly. It adds three tests: tags that cannot be read, a stream
 * whose status page is good once and then unusable, and the shared text. FeedScreen and
 * FeedManager both pass getResources through feedArrays, so screen and manager read the same
 * arrays.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the screen Audio232668, run by AudioScreenTest; then its own: unreadable tags, a
 * stream's status and an unusable status page, the shared text.
 */
public class Audio232668Test extends AudioScreenTest<Audio232668> {

    @Override
    protected Class<Audio232668> screenClass() {
        return Audio232668.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio232668_PlaylistManager> managerClass() {
        return Audio232668_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        return "Audio232668";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio232668_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio232668_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio232668_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio232668_track_types;
    }

    @Override
    protected boolean missingAssetShowsTitleOnly() {
        return true;
    }

    /** Audio232668 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio232668 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio232668_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void unreadableTagsShowTheTitleAndDescriptionOnly() throws Exception {
        // The file name comes from the same array the screen reads, so the path built below names
        // the very asset that track 1 plays.
        String file = screen.getResources().getStringArray(trackFilesArray())[1];
        try (AssetFileDescriptor fd = screen.getAssets().openFd(folder() + "/" + file)) {
            // The shadow retriever throws for a data source equal to the one built from this
            // descriptor, start offset and length; the test relies on the screen opening the asset
            // the same way.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), new IllegalArgumentException("unreadable"));
        }
        assertEquals(titleOnlyInfo(1), infoOf(1));
        // No toast: the tag failure is swallowed, and the info falls back to title and
        // description.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aStreamShowsItsStatusAndAnUnusableStatusPageIsNotAskedAgain() throws Exception {
        // The server's two pages are expected in turn: a live status first, then a page with no
        // status.
        try (PageServer server = statusServer(LIVE_STATUS_PAGE, NO_STATUS_PAGE)) {
            streamOf(2, server);
            assertEquals(liveStatusInfo(2), infoOf(2));
            // After the unusable page the info drops to the title only, and the third lookup must
            // not ask again.
            assertEquals(titleOnlyInfo(2), infoOf(2));
            assertEquals(titleOnlyInfo(2), infoOf(2));
            // Two requests, the live page and the unusable one: the third lookup stayed off the
            // network.
            assertEquals(2, server.requests());
        }
    }

    @Test
    public void sharedTextNamesArtistAlbumYearAndAddress() throws Exception {
        Playlist list = harness.audioService.getPlaylist();
        list.getItem(0).artist = "Ann";
        list.getItem(0).year = "1999";
        list.getItem(1).album = "Sines";
        // A FILE source with an http address, the case where the shared text ends with the
        // address.
        list.getItem(2).source = AudioItem.SourceType.FILE;
        list.getItem(2).uri = "http://127.0.0.1/e.mp3";

        assertEquals("Listening to " + title(0) + " (Ann, 1999)", shareOf(0));
        assertEquals("Listening to " + title(1) + " (Sines)", shareOf(1));
        assertEquals("Listening to " + title(2) + " http://127.0.0.1/e.mp3", shareOf(2));
    }
}
