/*
 * Used when track info can't be fetched: it removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio237730_UnableToGetInfoRunnable implements Runnable {
	final Audio237730 activity;
	
	Audio237730_UnableToGetInfoRunnable(Audio237730 outer) {
		activity = outer;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
