package com.E.L.I.lab.dev3939.andapps071;

/** An anonymous inner class */
final class Audio237730_ShowTrackInfoRunnable implements Runnable {
	final Audio237730 activity;
	final AudioItem item;
	
	/** Construct it */
	Audio237730_ShowTrackInfoRunnable(Audio237730 outer, AudioItem delegate1) {
		activity = outer;
		item = delegate1;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.closeMetadataRetriever();
		activity.panTracksDisplay();
		// This path shows only the item's own title and description; every other field is cleared.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.sendClearShoutcastInfoSignal();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
