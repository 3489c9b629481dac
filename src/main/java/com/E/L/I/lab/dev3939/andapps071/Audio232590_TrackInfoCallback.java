package com.E.L.I.lab.dev3939.andapps071;

/**
 * Callback that fills the track-info fields for the item and opens dialog 2 after dialog 3 has
 * been dismissed.
 */
final class Audio232590_TrackInfoCallback implements TrackInfoListener {

	final Audio232590 this$0;
	final AudioItem val$item;
	
	Audio232590_TrackInfoCallback(Audio232590 audio232590, AudioItem audioitem) {
		super();
		this$0 = audio232590;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this$0.removeDialog(3);
		this$0.closeMetadataRetriever();
		this$0.trackInfoTitle = val$item.title;
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast text is cleared because this is file metadata, not stream info.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.sendClearShoutcastInfoSignal();
		this$0.showingTrackInfo = true;
		this$0.panTracksDisplay();
		this$0.showDialog(2);
	}
}
