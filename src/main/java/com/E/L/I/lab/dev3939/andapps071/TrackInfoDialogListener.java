/*
 * When track info arrives, closes dialog 3 and the loading indicator, then fills the activity's
 * track info fields from the result or with empty strings when it is null, refreshes the views and
 * shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps071;

/** Shows the track info dialog once the track info for an item has arrived */
final class TrackInfoDialogListener implements TrackInfoListener {
	
	final Audio232668 activity;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio232668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();

		activity.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Show defaults
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared here whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
