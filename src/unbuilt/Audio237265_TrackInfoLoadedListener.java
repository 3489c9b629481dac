/*
 * Replaces dialog 3 with dialog 2, filling the owner's track-info fields from the item and the
 * fetched info before showing it.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio237265_TrackInfoLoadedListener implements TrackInfoListener {
  private final Audio237265 owner;
  private final AudioItem item;
  Audio237265_TrackInfoLoadedListener(Audio237265 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    owner.removeDialog(3);
    owner.resetTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year blank.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoText();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoLabels();
    owner.showDialog(2);
  }
}
