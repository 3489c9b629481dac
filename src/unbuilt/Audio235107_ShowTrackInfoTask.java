/*
 * Shows track info from the item's title and description only, blanking artist, album, year and
 * shoutcast, after removing dialog 3 and cancelling the pending request, then shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio235107_ShowTrackInfoTask implements
		Runnable {
	final Audio235107 owner;
	final AudioItem item;

	Audio235107_ShowTrackInfoTask(Audio235107 audio235107, AudioItem audioItem) {
		owner = audio235107;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelGetTrackInfo();
		owner.requestBitrate();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.replaceNullTrackInfo();

		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}
}
