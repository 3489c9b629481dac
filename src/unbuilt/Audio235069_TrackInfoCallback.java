package com.E.L.I.lab.dev3939.andapps071;

// Inner class responsible for showing information about a current track.
final class Audio235069_TrackInfoCallback implements TrackInfoListener {
    final Audio235069 outer;
    final AudioItem item;

    Audio235069_TrackInfoCallback(final Audio235069 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is taken down before dialog 2 is shown with the collected info.
        outer.removeDialog(3);
        outer.clearPendingState();
        outer.trackInfoTitle = item.title;
        // Only artist, album and year depend on trackInfo. Title and description always come from
        // the item.
        if (trackInfo != null) {
            // If there is a trackInfo, use it
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Otherwise, use the only thing we have:
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here, whether or not track info arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        outer.showingTrackInfo = true;
        // This runs after the fields and showingTrackInfo are set, unlike
        // Audio235069_ShowTrackInfoRunnable, which calls it before assigning them.
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }
}
