/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description; artist, album,
 * year and shoutcast are always left blank, unlike the loaded-info listener.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio237265_TrackInfoUpdateRunnable implements Runnable {
  private final Audio237265 owner;
  private final AudioItem item;
  Audio237265_TrackInfoUpdateRunnable(Audio237265 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoText();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoLabels();
    owner.showDialog(2);
  }
}
