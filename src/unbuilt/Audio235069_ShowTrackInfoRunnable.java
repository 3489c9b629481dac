package com.E.L.I.lab.dev3939.andapps071;

// Inner class responsible for showing information about a current track.
final class Audio235069_ShowTrackInfoRunnable implements Runnable {
    final Audio235069 outer;
    final AudioItem item;

    Audio235069_ShowTrackInfoRunnable(final Audio235069 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Pending state is cleared and the views updated before the fields below are assigned.
        // populateTrackInfo runs after them.
        outer.clearPendingState();
        outer.updateTrackInfoViews();
        // If there is no TrackInfo, use the only thing we have:
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        outer.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 is shown, as in the callback path.
        outer.showDialog(2);
    }
}
