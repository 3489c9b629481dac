package com.E.L.I.lab.dev3939.andapps071;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the playlist and service tests make: playlists of remote tracks, resource arrays, and a
 * record of local broadcasts.
 */
final class TestPlaylists {

    /**
     * Package prefix with a trailing dot, to be joined with action and extra names.
     */
    static final String P = "com.E.L.I.lab.dev3939.andapps071.";

    private TestPlaylists() {
    }

    /** A playlist of remote files titled "Track 1", "Track 2", ... owned by the screen id. */
    static Playlist remote(String id, String... uris) {
        // Titles count from 1, so uris[0] is "Track 1". Every entry is of type "url".
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + (i + 1);
            types[i] = "url";
        }
        return new Playlist.PlaylistExpander(id, "Remote").expand(uris, titles, null, types).build();
    }

    /** Resources whose string array with id n + 1 is arrays[n], as a screen's arrays would be. */
    static Resources arrays(Resources base, final String[]... arrays) {
        // Only getStringArray is overridden; everything else reads the base assets and
        // configuration.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids are 1-based: id 1 gives arrays[0]. An id of 0 or above arrays.length throws.
                return arrays[id - 1];
            }
        };
    }

    /** Records the local broadcasts of the given actions. */
    static class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<Intent>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Needed so that broadcasts sent with the DEFAULT category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The last part of each action received so far, after running the posted work. */
        List<String> names() {
            // The local broadcast manager delivers on the main looper, so posted broadcasts count
            // only after this idle.
            ShadowLooper.idleMainLooper();
            List<String> names = new ArrayList<String>();
            for (Intent intent : received) {
                // An action without a dot is kept whole.
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

        /** The last broadcast received, after running the posted work. */
        Intent last() {
            ShadowLooper.idleMainLooper();
            // Throws when nothing has been received.
            return received.get(received.size() - 1);
        }
    }
}
