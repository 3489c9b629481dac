/*
 * Runnable that fills the activity's track info from the item's title and description only. It
 * clears artist, album, year and shoutcast, refreshes the list, sets showingTrackInfo, and
 * replaces dialog 3 with dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234028_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio234028 activity;
  final AudioItem item;

  Audio234028_ShowTrackInfoRunnable(Audio234028 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio234028.resetBlinker(activity);
    Audio234028.startRefreshAnimation(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio234028.refreshList(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
