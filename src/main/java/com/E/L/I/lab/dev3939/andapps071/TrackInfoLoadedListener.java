/*
 * Handles a TrackInfo result for one item: it closes dialog 3, stops the blinking, fills owner's
 * track-info fields and opens dialog 2. Unlike ShowTrackInfoRunnable, it refreshes the list after
 * the fields are updated.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio232697 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio232697 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank, giving the same fields as
        // ShowTrackInfoRunnable; shoutcast is blank in both cases.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(2);
    }
}
