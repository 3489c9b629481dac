/*
 * Run when a track info lookup fails: removes dialog 3 from the activity and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio234643_TrackInfoErrorRunnable implements Runnable {
	final Audio234643 activity;
	Audio234643_TrackInfoErrorRunnable(Audio234643 activity) {this.activity = activity;}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
