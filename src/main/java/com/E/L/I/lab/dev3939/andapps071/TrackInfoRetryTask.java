/*
 * A fallback that closes dialog 3 and the loading indicator, fills the activity's track info with
 * only the item's title and description, blanks the artist, album, year and shoutcast fields,
 * refreshes the views and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps071;

/** Shows the track info dialog with only the item's own title and description */
final class TrackInfoRetryTask implements Runnable {

	final Audio232668 activity;
	final AudioItem item;
	
	TrackInfoRetryTask(Audio232668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void run() {
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
