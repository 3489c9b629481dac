package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;

/**
 * Application-wide helpers: holds the application context for classes that take none.
 */
public final class AppUtils {

    private static volatile Context appContext;

    private AppUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
