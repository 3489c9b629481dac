/*
 * Fills the owner's track info fields when track details arrive, then shows dialog 2 after
 * removing dialog 3. The title and description come from the item. Artist, album and year come
 * from the TrackInfo, or are blanked when it is null, and the shoutcast field is blanked in both
 * cases.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class TrackInfoHandler implements TrackInfoListener {

	final Audio234360 owner;
	final AudioItem item;

	TrackInfoHandler(Audio234360 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearDialogData();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFavoriteButton();
		owner.showingTrackInfo = true;
		owner.updatePlayPauseButton();
		owner.showDialog(2);
	}

}
