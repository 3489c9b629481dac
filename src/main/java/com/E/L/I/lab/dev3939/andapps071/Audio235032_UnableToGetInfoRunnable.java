/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * activity's track info fields untouched.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio235032_UnableToGetInfoRunnable implements Runnable {
    final Audio235032 activity;
    
    Audio235032_UnableToGetInfoRunnable (final Audio235032 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
