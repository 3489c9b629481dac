/*
 * Callback that fills the activity's track info when a lookup answers. Title and description come
 * from the item; artist, album and year come from TrackInfo, or are empty strings when it is null.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234028_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio234028 activity;
  final AudioItem item;

  Audio234028_TrackInfoCallback(Audio234028 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio234028.resetBlinker(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio234028.refreshList(activity);
    activity.showingTrackInfo = true;
    // The refresh animation starts after the list refresh and the flag are set, just before dialog
    // 2 is shown.
    Audio234028.startRefreshAnimation(activity);
    activity.showDialog(2);
  }
}
