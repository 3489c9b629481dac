/*
 * Closes dialog 3 and shows the unable_to_get_track_info message on owner as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio232697 owner;

    TrackInfoErrorRunnable(final Audio232697 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
