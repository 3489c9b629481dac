/*
 * Callback for track info retrieval that copies artist, album and year from the result, unlike the
 * runnable that blanks them. The retriever is closed before any field is filled.
 */
package com.E.L.I.lab.dev3939.andapps071;

/** Fills the track info fields for one item and shows the info dialog in place of dialog 3. */
final class Audio237730_TrackInfoCallback implements TrackInfoListener {
	final Audio237730 activity;
	final AudioItem item;
	
	Audio237730_TrackInfoCallback(Audio237730 outer, AudioItem audioItem) {
		activity = outer;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.closeMetadataRetriever();
		activity.trackInfoTitle = item.title;
		// A null result is handled like missing metadata: the three fields become empty strings,
		// not null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is cleared in both branches, and the clear signal below is sent as well.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.sendClearShoutcastInfoSignal();
		activity.showingTrackInfo = true;
		activity.panTracksDisplay();
		activity.showDialog(2);
	}
}
