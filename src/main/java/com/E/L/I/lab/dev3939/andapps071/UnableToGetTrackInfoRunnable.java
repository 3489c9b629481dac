/*
 * Closes the owner's busy dialog and shows a long toast saying that track info could not be
 * obtained.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable
{

	final Audio234057 owner;

	UnableToGetTrackInfoRunnable(Audio234057 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Busy dialog
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
