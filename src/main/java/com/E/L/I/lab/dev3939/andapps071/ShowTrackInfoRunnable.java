/*
 * Fills owner's track-info fields from the item alone, leaving artist, album, year and shoutcast
 * blank, after closing dialog 3, stopping the blinking and refreshing the list; it then opens
 * dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio232697 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio232697 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.refreshList();
        // The fields are set and updateTrackInfoFields is called before showingTrackInfo and
        // showDialog(2), so the dialog opens with this item's values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
