package com.E.L.I.lab.dev3939.andapps071;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
 * shuffling, index checks, expandable arrays and the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String SCREEN = TestPlaylists.P + "Audio232590";

    private final Application app = RuntimeEnvironment.getApplication();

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
        assertEquals(asList(2, 2, -1, 0), moves(Playlist.RepeatMode.OFF, 1, manual, manual, completed, completed));
        assertEquals(asList(0, 0, 1), moves(Playlist.RepeatMode.OFF, 1, null, null, manual));
        assertEquals(asList(1, 2, 2, 2), moves(Playlist.RepeatMode.ONE_TRACK, 1, completed, manual, manual, completed));
        assertEquals(asList(0, 1, 0, 2), moves(Playlist.RepeatMode.ALL_TRACKS, 2, manual, completed, null, null));
        assertEquals(asList(0, 2), moves(Playlist.RepeatMode.ALL_TRACKS, -1, manual, null));
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        String[] uris = new String[20];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "http://127.0.0.1/" + i;
        }
        Playlist list = TestPlaylists.remote(SCREEN, uris);
        Playlist before = TestPlaylists.remote(SCREEN, uris);
        list.setCurrentIndex(7);
        AudioItem current = list.getCurrentItem();

        list.shuffle();

        assertSame(current, list.getCurrentItem());
        assertFalse(list.hasSameOrder(before));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
        HashSet<String> after = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            after.add(list.getUri(i));
        }
        assertEquals(new HashSet<String>(asList(uris)), after);
    }

    @Test
    public void checksIndexesItemsAndIdentity() {
        Playlist list = three(Playlist.RepeatMode.OFF);
        Playlist copy = three(Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        list.setCurrentIndex(1);
        assertEquals(asList(false, true, true, false), asList(list.isValidIndex(-1), list.isValidIndex(0),
                list.isValidIndex(2), list.isValidIndex(3)));
        assertEquals(asList(false, true, false), asList(list.isIndexPlayable(0), list.isIndexPlayable(1),
                list.isIndexPlayable(3)));
        assertNull(list.getItem(-1));
        assertNull(list.getUri(3));
        assertEquals(asList(1, 1, -1, 2, -1), asList(list.indexOf(list.getItem(1)), list.indexOf(copy.getItem(1)),
                list.indexOf(AudioItem.empty()), list.indexOfUri("http://127.0.0.1/c"), list.indexOfUri(null)));
        assertEquals(asList(true, false, false, true, false), asList(list.isSamePlaylist(copy),
                list.isSamePlaylist(null), list.matches(copy), list.matches(list), list.hasSameOrder(null)));
        assertTrue(list.hasSameOrder(copy));
        assertFalse(list.hasSameOrder(TestPlaylists.remote(SCREEN, "http://127.0.0.1/a")));
    }

    @Test
    public void onlyArraysWithAFeedAreExpandable() {
        final Resources res = TestPlaylists.arrays(app.getResources(), new String[] {"a.ogg", "http://127.0.0.1/f"},
                new String[] {"file", "url"}, new String[] {"file", "feed"}, new String[0]);
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        assertFalse(Playlist.isExpandable(context, 2, 1));
        assertTrue(Playlist.isExpandable(context, 3, 1));
        assertFalse(Playlist.isExpandable(context, 3, 4));
    }

    @Test
    public void theSavedFileKeepsEveryField() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(SCREEN, "Tones");
        builder.path = "Audio232590/playlist_651737_57219_232590";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.description = "Weekly";
        builder.author = "Ann";
        builder.category = "Music";
        builder.artwork = "http://127.0.0.1/art.png";
        Playlist saved = builder.expand(new String[] {"one.ogg", "http://127.0.0.1/live"}, new String[] {"One", "Live"},
                new String[] {"First", "On air"}, new String[] {"file", "stream"}).build();
        AudioItem one = saved.getItem(0);
        one.artist = "Bo";
        one.album = "Tones";
        one.year = "2020";
        saved.setCurrentIndex(1);
        long before = System.currentTimeMillis();

        new Playlist.PlaylistLoader(saved).save(app, "round.json");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "round.json");
        Playlist p = reader.createPlaylist(app);

        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        assertEquals(asList(SCREEN, "Tones", "Audio232590/playlist_651737_57219_232590", "Audio232590",
                "Weekly", "Ann", "Music", "http://127.0.0.1/art.png"),
                asList(p.id, p.name, p.path, p.folder, p.description, p.author, p.category, p.artwork));
        assertEquals(asList(Playlist.PlaylistSource.AUTOMATIC, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.ShuffleMode.SHUFFLE, AudioService.PlayerState.Stopped),
                asList(p.source, p.repeatMode, p.shuffleMode, p.playerState));
        assertEquals(1, p.getCurrentIndex());
        AudioItem a = p.getItem(0);
        AudioItem b = p.getItem(1);
        assertEquals(asList("One", "Bo", "Tones", "2020", "one.ogg", "First", AudioItem.SourceType.ASSET),
                asList(a.title, a.artist, a.album, a.year, a.uri, a.description, a.source));
        assertEquals(asList("Live", "http://127.0.0.1/live", "On air", AudioItem.SourceType.STREAM),
                asList(b.title, b.uri, b.description, b.source));
        assertEquals(2, p.size());
    }
}
