/*
 * Receives a track-info lookup for one audio item, dismisses dialog 3, closes the metadata
 * retriever and shows dialog 2 on Audio232590. Title and description always come from the item.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio232590_TrackInfoCallback implements TrackInfoListener {

	final Audio232590 activity;
	final AudioItem item;
	
	Audio232590_TrackInfoCallback(Audio232590 audio232590, AudioItem audioitem) {
		super();
		activity = audio232590;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.closeMetadataRetriever();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from an earlier
		// track.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.sendClearShoutcastInfoSignal();
		activity.showingTrackInfo = true;
		activity.panTracksDisplay();
		activity.showDialog(2);
	}
}
