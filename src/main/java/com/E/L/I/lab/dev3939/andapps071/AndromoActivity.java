/*
 * Base screen that the app's activities extend. onCreate prepares the application context and the
 * action bar before calling the setContentView hook. onPostCreate passes the primary theme colour
 * to onToolbarSwatchReady and schedules onDelayedAdLoad half a second later. onResume logs a View
 * event each time the screen returns to the front. The Up item finishes the screen; on screens
 * that are not detail screens it first starts the first parent class name the manifest declares,
 * found through ActivityChecker.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through a hook, shows the action bar with its
 * Up arrow, navigates Up to the first declared parent, and starts the delayed ad and analytics.
 */
public abstract class AndromoActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final long AD_DELAY_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set before the hook runs, so onDelayedAdLoad is called at most once per activity instance
     * even if the runnable is posted again.
     */
    private boolean adLoaded;
    private final Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            if (!adLoaded) {
                adLoaded = true;
                onDelayedAdLoad();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so classes that read AppUtils.getAppContext work while this screen builds its
        // layout.
        AppUtils.init(getApplicationContext());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                // The Up arrow shows on detail screens or when a subclass reports a reachable
                // parent; the base isParentReachable returns false.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        // Called last, so the action bar is already hidden or configured when the layout is set.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // A text colour of -1 means no text colour is given.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        // Removed again in onDestroy, so a screen closed within the delay never runs the hook.
        handler.postDelayed(adRunnable, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(adRunnable);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only the first: the category comes from
        // getActivityTypeForAnalytics ("Activity" unless overridden) and the label is the current
        // title.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /** Sets the screen's layout; the screens override it. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Not a framework override: it returns true only when the framework's result is true and
     * showMenu is set, so a subclass can suppress its menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity()) {
            // Names are tried in array order and only the first declared one is started. For
            // example, {"", "x.Main"} skips the empty name and opens x.Main if the manifest lists
            // it. With no match the screen just finishes.
            for (String name : getParentClassNamesArray()) {
                if (ActivityChecker.isDeclaredParent(this, name)) {
                    // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the parent and
                    // closes the screens above it, instead of stacking a new copy.
                    startActivity(new Intent().setClassName(this, name)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                }
            }
        }
        // Finishes in every case, including on detail screens, which skip the parent lookup.
        finish();
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /** Colours the screen's controls; -1 means none. */
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so subclasses keep state across a configuration change through
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether Up can reach a parent screen declared in this app. */
    public static class ActivityChecker {

        public boolean isReachable(Activity activity, String themeKey) {
            // Only the "material" theme key on a screen of this base class can report a reachable
            // parent.
            if (!"material".equals(themeKey) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (isDeclaredParent(activity, name)) {
                    return true;
                }
            }
            return false;
        }

        static boolean isDeclaredParent(Activity activity, String name) {
            // An empty name and the screen's own class never count, so Up cannot reopen the same
            // screen.
            if (TextUtils.isEmpty(name) || name.equals(activity.getClass().getName())) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException when this package declares no
                // activity of that name; the returned info itself is not used.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
