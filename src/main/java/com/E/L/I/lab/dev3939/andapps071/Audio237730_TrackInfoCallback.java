package com.E.L.I.lab.dev3939.andapps071;

/** An anonymous inner class */
final class Audio237730_TrackInfoCallback implements TrackInfoListener {
	final Audio237730 this$0;
	final AudioItem val$item;
	
	/** Construct it */
	Audio237730_TrackInfoCallback(Audio237730 outer, AudioItem delegate1) {
		this$0 = outer;
		val$item = delegate1;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is dismissed before the track info dialog with id 2 is shown.
		this$0.removeDialog(3);
		this$0.closeMetadataRetriever();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.sendClearShoutcastInfoSignal();
		// The flag is set before showDialog so that the dialog sees the track info state.
		this$0.showingTrackInfo = true;
		this$0.panTracksDisplay();
		this$0.showDialog(2);
	}
}
