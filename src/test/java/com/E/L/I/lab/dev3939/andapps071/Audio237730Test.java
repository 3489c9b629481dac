package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the screen Audio237730, run by AudioScreenTest; then its own: a lookup that fails
 * as the screen turns, a stream without a status page.
 */
public class Audio237730Test extends AudioScreenTest<Audio237730> {

    @Override
    protected Class<Audio237730> screenClass() {
        return Audio237730.class;
    }

    @Override
    protected Class<FeedScreen> feedScreenClass() {
        return FeedScreen.class;
    }

    @Override
    protected Class<Audio237730_PlaylistManager> managerClass() {
        return Audio237730_PlaylistManager.class;
    }

    @Override
    protected Class<FeedManager> feedManagerClass() {
        return FeedManager.class;
    }

    @Override
    protected String folder() {
        return "Audio237730";
    }

    @Override
    protected int trackFilesArray() {
        return R.array.Audio237730_track_files;
    }

    @Override
    protected int trackTitlesArray() {
        return R.array.Audio237730_track_titles;
    }

    @Override
    protected int trackDescriptionsArray() {
        return R.array.Audio237730_track_descriptions;
    }

    @Override
    protected int trackTypesArray() {
        return R.array.Audio237730_track_types;
    }

    @Override
    protected boolean missingAssetShowsTitleOnly() {
        return true;
    }

    /** Audio237730 reading the track arrays of the feed test. */
    public static class FeedScreen extends Audio237730 {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    /** The manager of FeedScreen, reading the same arrays. */
    public static class FeedManager extends Audio237730_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedArrays(super.getResources());
        }
    }

    @Test
    public void aLookupThatFailsAsTheScreenTurnsLeavesNoTrackPending() throws Exception {
        // The lookup fails and the screen turns before showing the result: the system brings back
        // the progress dialog (Robolectric restores no managed dialogs), with no lookup behind it.
        harness.audioService.getPlaylist().getItem(1).uri = "missing.ogg";
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        harness.row(1).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        harness.controller.recreate();
        harness.controller.get().showDialog(3);
        harness.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        try (PageServer server = statusServer(NOT_FOUND)) {
            streamOf(2, server);
            assertEquals(titleOnlyInfo(2), infoOf(2));
            assertEquals(titleOnlyInfo(2), infoOf(2));
            assertEquals(1, server.requests());
        }
    }
}
