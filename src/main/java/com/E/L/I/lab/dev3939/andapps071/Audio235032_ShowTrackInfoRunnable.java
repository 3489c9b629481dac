/*
 * Shows the track info dialog for an item using just its own title and description, with the
 * artist, album, year and Shoutcast fields set to empty strings.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio235032_ShowTrackInfoRunnable implements Runnable {
    final Audio235032 activity;
    final AudioItem item;
    
    Audio235032_ShowTrackInfoRunnable (final Audio235032 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description.
        this.activity.removeDialog(3);
        Audio235032.clearTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio235032.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
