package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;

/**
 * The stored player settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps071.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", null);
        // Matching by loop rather than valueOf means a null or unknown stored name falls back to
        // STREAM instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
