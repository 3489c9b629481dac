/*
 * Receives loaded track info for one item, closes the busy dialog and the metadata retriever,
 * copies artist, album and year into the owner's fields, and opens the track info dialog.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class TrackInfoLoadedCallback implements TrackInfoListener
{
	final Audio234057 owner;

	final AudioItem item;
	
	TrackInfoLoadedCallback(
			Audio234057 owner,
			AudioItem item)
	{
		this.owner = owner;

		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo)
	{
		// Busy dialog
		owner.removeDialog(3);
		
		owner.closeMetadataRetriever();
		
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blanked instead of
		// kept from an earlier track.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = (trackInfo.artist);
			owner.trackInfoAlbum = (trackInfo.album);
			owner.trackInfoYear = (trackInfo.year);
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.sendClearShoutcastInfoSignal();
		
		owner.showingTrackInfo = true;
		
		owner.panTracksDisplay();
		
		// Track info dialog
		owner.showDialog(2);
	}
	
};
