/*
 * Runnable that shows track info for one AudioItem from the item's own title and description
 * alone. It removes dialog 3, closes the metadata retriever and pans the tracks display, then
 * shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234488_ShowTrackInfoRunnable implements Runnable {
    final Audio234488 audio;
    final AudioItem item;

    Audio234488_ShowTrackInfoRunnable(final Audio234488 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.closeMetadataRetriever();
        this.audio.panTracksDisplay();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are reset to empty strings so that values from an
        // earlier track do not appear with this one.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.sendClearShoutcastInfoSignal();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
