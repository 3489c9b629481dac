package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's offline cache settings, read through the application context.
 */
public final class CachePreferences {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        // Read fresh on every call; defaults to on when never set.
        return preferences().getBoolean("cache_enabled", true);
    }

    /** When set, QUEUED items are downloaded by the screens' cache-sync task. */
    public static boolean isAutoDownloadEnabled() {
        // Defaults to off when never set.
        return preferences().getBoolean("auto_download", false);
    }

    private static SharedPreferences preferences() {
        return AppUtils.getAppContext().getSharedPreferences("CachePreferences", Context.MODE_PRIVATE);
    }
}
