/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.widget.Toast;

final class Audio234028_UnableToGetInfoRunnable
  implements Runnable
{
  final Audio234028 activity;

  Audio234028_UnableToGetInfoRunnable(Audio234028 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
