package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

/** An anonymous inner class */
final class Audio237730_UnableToGetInfoRunnable implements Runnable {
	final Audio237730 activity;
	
	/** Construct it */
	Audio237730_UnableToGetInfoRunnable(Audio237730 outer) {
		activity = outer;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
