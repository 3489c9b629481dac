/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info string, using the owner
 * as context.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio235107_UnableToGetInfoTask implements
		Runnable {
	final Audio235107 owner;

	Audio235107_UnableToGetInfoTask(Audio235107 audio235107) {
		owner = audio235107;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
