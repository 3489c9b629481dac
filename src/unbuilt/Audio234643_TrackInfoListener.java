/*
 * Fills the activity's track info fields from one item's lookup result, then shows dialog 2. Title
 * and description always come from the item; artist, album and year come from the result, or are
 * blank when it is null; the shoutcast field is always cleared, and the views are updated before
 * the dialog is reset and shown.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234643_TrackInfoListener implements TrackInfoCallback {
	final Audio234643 activity;
	final AudioItem item;
	Audio234643_TrackInfoListener(Audio234643 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio234643.finishTrackInfoLookup(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio234643.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio234643.resetTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
