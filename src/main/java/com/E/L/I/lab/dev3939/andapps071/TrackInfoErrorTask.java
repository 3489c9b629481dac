package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

/** Closes the loading dialog and tells the user the track info could not be fetched. */
final class TrackInfoErrorTask implements Runnable {
	
	final Audio232668 activity;

	TrackInfoErrorTask(Audio232668 activity) {
		this.activity = activity;
	}
	
	@Override public final void run() {
		// Dialog 3 is removed first so the loading dialog does not stay up behind the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
