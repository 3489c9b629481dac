/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio237265_TrackInfoErrorRunnable implements Runnable {
  private final Audio237265 owner;
  Audio237265_TrackInfoErrorRunnable(Audio237265 owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
