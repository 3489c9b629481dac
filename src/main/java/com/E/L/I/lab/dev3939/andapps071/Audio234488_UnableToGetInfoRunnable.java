/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * with the Audio234488 instance as the Context.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio234488_UnableToGetInfoRunnable implements Runnable {
    final Audio234488 audio;

    Audio234488_UnableToGetInfoRunnable(final Audio234488 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
