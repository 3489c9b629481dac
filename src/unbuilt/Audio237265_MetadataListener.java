/*
 * Passes metadata results for one track to the owning screen and keeps the HTML from errors with
 * server codes -1 or -3; other error codes are ignored.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio237265_MetadataListener implements MetadataTask.TrackListener {
  private final Audio237265 owner;
  private final AudioItem item;
  Audio237265_MetadataListener(Audio237265 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onResult(PlaylistResult result) {
    owner.showTrackInfo(item, result);
  }
  @Override
  public final void onError(String html, int serverCode) {
    switch (serverCode) {
      case -3:
      case -1: {
        owner.lastBadHtml = html;
        break;
      }
    }
  }
}
