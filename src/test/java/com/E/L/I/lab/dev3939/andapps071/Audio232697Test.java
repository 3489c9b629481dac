/*
 * Runs the shared AudioScreenTest checks against Audio232697 through the base class's hooks, with
 * FeedScreen and FeedManager routing getResources through feedArrays. It adds three tests: the
 * shared text with artist and year, a stream whose status page turns into plain HTML, and an info
 * dialog across a rotation.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;

/**
 * The jobs of the screen Audio232697, run by AudioScreenTest; then its own: the shared text, a
 * stream whose status page goes bad, an info dialog kept across a rotation.
 */
public class Audio232697Test extends AudioScreenTest<Audio232697> {

    @Override
    protected Class<Audio232697> screenClass() {
        return Audio232697.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio232697_PlaylistManager> managerClass() {
        return Audio232697_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        return "Audio232697";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio232697_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio232697_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio232697_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio232697_track_types;
    }

    /** Audio232697 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio232697 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio232697_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void sharedTextNamesArtistAndYear() throws Exception {
        Playlist list = harness.audioService.getPlaylist();
        list.getItem(1).artist = "Ann";
        list.getItem(1).year = "1999";
        // Artist Ann and year 1999 on item 1 give "(Ann, 1999)" after the title.
        assertEquals("Listening to " + title(1) + " (Ann, 1999)", shareOf(1));
    }

    @Test
    public void aStreamWithoutAStatusPageIsAskedOnceThenShownWithTitleOnly() throws Exception {
        // The second page is HTML that holds no Shoutcast status, served after the live one.
        try (PageServer server = statusServer(LIVE_STATUS_PAGE, "<html><body>Icecast here</body></html>")) {
            AudioItem stream = streamOf(2, server);
            assertEquals(liveStatusInfo(2), infoOf(2));
            assertEquals(titleOnlyInfo(2), infoOf(2));
            // The screen records the stream address in lastBadHtml when its status page is
            // unusable.
            assertEquals(stream.uri, screen.lastBadHtml);
            assertEquals(titleOnlyInfo(2), infoOf(2));
            // Two requests: once the page went bad, the third lookup was answered without the
            // server.
            assertEquals(2, server.requests());
        }
    }

    @Test
    public void rotationKeepsAnOpenInfoDialog() throws Exception {
        harness.contextMenu(0, R.string.audio_context_menu_track_info);
        shownInfoDialog();

        // Unlike the Audio232590 test, no showDialog call follows, so this screen is expected to
        // bring the dialog back after recreate on its own.
        harness.controller.recreate();
        harness.settle();

        // The dialog must still describe track 0, the one chosen before the rotation.
        assertEquals(taggedInfo(0), infoDialog());
    }
}
