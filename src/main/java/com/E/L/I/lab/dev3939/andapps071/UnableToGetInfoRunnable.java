/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the context.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Audio234360 owner;

	UnableToGetInfoRunnable(Audio234360 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
