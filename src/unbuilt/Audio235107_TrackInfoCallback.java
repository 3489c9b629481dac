/*
 * Fills the owner's track-info fields for one item: artist, album and year from the result, or
 * empty strings when it is null, and title and description from the item. They pass through
 * replaceNullTrackInfo, then bitrate is requested and dialog 2 shown.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio235107_TrackInfoCallback implements TrackInfoListener {

		final Audio235107 owner;
		final AudioItem item;

		Audio235107_TrackInfoCallback(Audio235107 audio235107, AudioItem audioItem) {
			owner = audio235107;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.cancelGetTrackInfo();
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

			owner.replaceNullTrackInfo();

			owner.showingTrackInfo=true;
			owner.requestBitrate();
			owner.showDialog(2);
		}
	}
