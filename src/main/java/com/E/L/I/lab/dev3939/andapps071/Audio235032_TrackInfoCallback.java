/*
 * Receives fetched track info for an item, fills the activity's track info fields, applies them
 * and shows dialog 2, in the same order as Audio235032_ShowTrackInfoRunnable.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio235032_TrackInfoCallback implements TrackInfoListener {
    final Audio235032 activity;
    final AudioItem item;
    
    Audio235032_TrackInfoCallback (final Audio235032 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio235032.clearTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so dialog 2 still opens
        // with the item's title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not trackInfo was null.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio235032.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
