package com.E.L.I.lab.dev3939.andapps071;

/**
 * Fallback for one item when no lookup result exists; it holds the activity and item only to fill
 * and show the track info dialog.
 */
final class Audio234643_TrackInfoRunnable implements Runnable {
	final Audio234643 activity;
	final AudioItem item;
	Audio234643_TrackInfoRunnable(Audio234643 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// The same display as Audio234643_TrackInfoListener with no lookup result: only the item's title and
		// description are filled in.
		activity.removeDialog(3);
		Audio234643.finishTrackInfoLookup(activity);
		Audio234643.resetTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		// Empty strings, never null, for the fields that no lookup filled.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views are updated only after every field is set.
		Audio234643.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
