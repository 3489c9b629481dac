/*
 * Forwards the metadata lookup for one item to the activity: a result goes to showTrackInfo, and
 * an error with code -3 or -1 stores its HTML in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234028_MetadataListener
  implements MetadataTask.Listener
{
  final Audio234028 activity;
  final AudioItem item;

  Audio234028_MetadataListener(Audio234028 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(PlaylistResult result)
  {
    Audio234028.showTrackInfo(activity, item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      activity.lastBadHtml = html;
    }
  }
}
