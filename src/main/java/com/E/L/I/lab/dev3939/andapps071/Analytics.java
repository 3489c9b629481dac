package com.E.L.I.lab.dev3939.andapps071;

import android.util.Log;

/**
 * Stand-in for the outside analytics service: logs each event.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        // A null part is printed as "null" in the joined text.
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
