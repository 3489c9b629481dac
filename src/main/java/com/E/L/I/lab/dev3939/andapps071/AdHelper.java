package com.E.L.I.lab.dev3939.andapps071;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service: shows no ad and hides the ad container.
 */
public final class AdHelper {

    private static final String TAG = "AdHelper";

    private AdHelper() {
    }

    public static void showBanner(Activity activity, LinearLayout container) {
        Log.d(TAG, "no ad service: banner left empty");
        // A null container is skipped, so the call only logs.
        if (container != null) {
            // Earlier views are dropped, and GONE makes the container take no space in the layout.
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
        Log.d(TAG, "no ad service: nothing to refresh");
    }
}
