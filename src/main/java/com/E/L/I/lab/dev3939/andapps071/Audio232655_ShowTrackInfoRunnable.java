/*
 * Replaces dialog 3 with the track info dialog 2 for one item. Only the item's title and
 * description are used; the other fields are blanked and the Shoutcast display is cleared.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio232655_ShowTrackInfoRunnable implements Runnable {

	final Audio232655 activity;
	final AudioItem item;
	
	Audio232655_ShowTrackInfoRunnable(Audio232655 audio232590, AudioItem audioitem) {
		super();
		activity = audio232590;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.closeMetadataRetriever();
		activity.panTracksDisplay();
		activity.trackInfoTitle = item.title;
		// No metadata is read here, so these are set empty so values from an earlier track do not
		// remain.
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
