/*
 * Checks Playlist's navigation, shuffle and expandability rules on small in-memory playlists. A
 * three-track remote playlist is stepped by advance or previous under each repeat mode, and the
 * indexes it reaches are compared with expected lists. A twenty-track list is shuffled from index
 * 7. isExpandable is asked about fake resource arrays served through a ContextWrapper.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the managers and the service rest on: moving through the list by repeat mode,
 * shuffling and expandable arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String SCREEN = TestPlaylists.P + "Audio232590";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh three-track list with indexes 0 to 2, so no call to moves shares state with
     * another.
     */
    private static Playlist three(Playlist.RepeatMode mode) {
        Playlist list = TestPlaylists.remote(SCREEN, "http://127.0.0.1/a", "http://127.0.0.1/b", "http://127.0.0.1/c");
        list.repeatMode = mode;
        return list;
    }

    /** The indexes reached from start by previous() (reason null) or advance(reason). */
    private static List<Integer> moves(Playlist.RepeatMode mode, int start, Playlist.AdvanceReason... reasons) {
        Playlist list = three(mode);
        list.setCurrentIndex(start);
        List<Integer> indexes = new ArrayList<Integer>();
        // A null entry in reasons stands for previous(), so one varargs list can mix both
        // directions; the index after each step is recorded.
        for (Playlist.AdvanceReason reason : reasons) {
            if (reason == null) {
                list.previous();
            } else {
                list.advance(reason);
            }
            indexes.add(list.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void movesThroughTheListByRepeatMode() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason completed = Playlist.AdvanceReason.COMPLETED;
        // OFF from 1: manual goes to 2 and stays at 2 at the end. Completed at the end gives -1,
        // and completed from -1 gives 0.
        assertEquals(asList(2, 2, -1, 0), moves(Playlist.RepeatMode.OFF, 1, manual, manual, completed, completed));
        // Previous from 1 reaches 0 and holds there; manual then steps to 1.
        assertEquals(asList(0, 0, 1), moves(Playlist.RepeatMode.OFF, 1, null, null, manual));
        // ONE_TRACK: completed keeps 1, manual still moves on to 2 and stops at the end, and
        // completed then stays on 2.
        assertEquals(asList(1, 2, 2, 2), moves(Playlist.RepeatMode.ONE_TRACK, 1, completed, manual, manual, completed));
        // ALL_TRACKS wraps both ways: manual from 2 gives 0, and previous from 0 gives 2.
        assertEquals(asList(0, 1, 0, 2), moves(Playlist.RepeatMode.ALL_TRACKS, 2, manual, completed, null, null));
        // From -1, manual enters at 0 and previous wraps round to 2.
        assertEquals(asList(0, 2), moves(Playlist.RepeatMode.ALL_TRACKS, -1, manual, null));
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        // With twenty tracks, an unchanged order after shuffling is very unlikely, so hasSameOrder
        // can be asserted false.
        String[] uris = new String[20];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "http://127.0.0.1/" + i;
        }
        Playlist list = TestPlaylists.remote(SCREEN, uris);
        Playlist before = TestPlaylists.remote(SCREEN, uris);
        list.setCurrentIndex(7);
        AudioItem current = list.getCurrentItem();

        list.shuffle();

        // assertSame: the very same object, not an equal copy, must still be current after the
        // shuffle.
        assertSame(current, list.getCurrentItem());
        assertFalse(list.hasSameOrder(before));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
        HashSet<String> after = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            after.add(list.getUri(i));
        }
        // Comparing URI sets checks that the shuffle neither dropped nor invented a track.
        assertEquals(new HashSet<String>(asList(uris)), after);
    }

    @Test
    public void onlyArraysWithAFeedAreExpandable() {
        // Through TestPlaylists.arrays, id 1 is the two files, id 2 is types without "feed", id 3
        // is types with "feed", and id 4 is empty.
        final Resources res = TestPlaylists.arrays(app.getResources(), new String[] {"a.ogg", "http://127.0.0.1/f"},
                new String[] {"file", "url"}, new String[] {"file", "feed"}, new String[0]);
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        // Only arrays 3 and 1 together are expandable: array 2 has no feed entry and array 4 is
        // empty.
        assertFalse(Playlist.isExpandable(context, 2, 1));
        assertTrue(Playlist.isExpandable(context, 3, 1));
        assertFalse(Playlist.isExpandable(context, 3, 4));
    }
}
