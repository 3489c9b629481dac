/*
 * Callback that fills Audio234488's track info fields from a TrackInfo result and then shows
 * dialog 2. It differs from Audio234488_ShowTrackInfoRunnable in two ways: it takes artist, album
 * and year from the result, and it pans the tracks display after setting the fields rather than
 * before.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234488_TrackInfoCallback implements TrackInfoListener {
    final Audio234488 audio;
    final AudioItem item;

    Audio234488_TrackInfoCallback(final Audio234488 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.closeMetadataRetriever();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo is allowed; the three fields then become empty strings instead of
        // keeping earlier values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.sendClearShoutcastInfoSignal();
        this.audio.showingTrackInfo = true;
        this.audio.panTracksDisplay();
        this.audio.showDialog(2);
    }
}
