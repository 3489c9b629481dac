/*
 * A Runnable that, on Audio237730, removes dialog 3, closes the metadata retriever and pans the
 * tracks display, then fills the track-info fields and shows dialog 2. Artist, album, year and
 * shoutcast text are reset to empty strings, and the shoutcast display is told to clear.
 */
package com.E.L.I.lab.dev3939.andapps071;

/** Shows the track info dialog with the item's own title and description only. */
final class Audio237730_ShowTrackInfoRunnable implements Runnable {
	final Audio237730 activity;
	final AudioItem item;
	
	Audio237730_ShowTrackInfoRunnable(Audio237730 outer, AudioItem audioItem) {
		activity = outer;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.closeMetadataRetriever();
		activity.panTracksDisplay();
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
