/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, after removing
 * dialog 3 and clearing old data; the artist, album, year and shoutcast fields are blanked, and
 * showingTrackInfo is set before showDialog.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234360_ShowTrackInfoRunnable implements Runnable {

	final Audio234360 owner;
	final AudioItem item;

	Audio234360_ShowTrackInfoRunnable(Audio234360 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearDialogData();
		owner.updatePlayPauseButton();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFavoriteButton();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
