package com.E.L.I.lab.dev3939.andapps071;

/** An anonymous inner class */
final class Audio237730_ShowTrackInfoRunnable implements Runnable {
	final Audio237730 this$0;
	final AudioItem val$item;
	
	/** Construct it */
	Audio237730_ShowTrackInfoRunnable(Audio237730 outer, AudioItem delegate1) {
		this$0 = outer;
		val$item = delegate1;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.closeMetadataRetriever();
		this$0.panTracksDisplay();
		// This path shows only the item's own title and description; every other field is cleared.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.sendClearShoutcastInfoSignal();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
