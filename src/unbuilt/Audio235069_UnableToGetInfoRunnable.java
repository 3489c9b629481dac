/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched. The outer
 * activity serves as the toast's Context.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio235069_UnableToGetInfoRunnable implements Runnable {
    final Audio235069 outer;

    Audio235069_UnableToGetInfoRunnable(final Audio235069 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
