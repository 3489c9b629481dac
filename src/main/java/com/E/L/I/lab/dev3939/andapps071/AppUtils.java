package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;

/**
 * Application-wide helpers: the accent colour, the app's name, and the application context for
 * classes that take none.
 */
public final class AppUtils {

    /**
     * Volatile, so a context set on one thread is seen on others. It stays null until init runs.
     */
    private static volatile Context appContext;

    private AppUtils() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        int color = ThemeUtils.resolveColor(context, R.attr.colorAccent);
        // A resolved 0 falls back to the fixed ARGB colour.
        return color != 0 ? color : 0xFFFF4081;
    }

    /** The application's label; the colour is not used. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void init(Context context) {
        // Keeps the application context, not the caller, so no activity is held after it ends.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
