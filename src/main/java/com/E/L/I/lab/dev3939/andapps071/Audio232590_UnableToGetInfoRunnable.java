/*
 * A Runnable that dismisses dialog 3 on Audio232590 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio232590_UnableToGetInfoRunnable implements Runnable {

	final Audio232590 activity;
	
	Audio232590_UnableToGetInfoRunnable(Audio232590 audio232590) {
		super();
		activity = audio232590;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
