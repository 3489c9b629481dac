/*
 * Shows the track info dialog for an item using only its title and description, after closing the
 * busy dialog and the owner's metadata retriever.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234057_ShowTrackInfoRunnable implements Runnable
{
	final Audio234057 owner;

	final AudioItem item;
	
	Audio234057_ShowTrackInfoRunnable(
			Audio234057 owner,
			AudioItem item)
	{
		this.owner = owner;

		this.item = item;
	}
		
	@Override
	public final void run()
	{
		// Busy dialog
		owner.removeDialog(3);

		owner.closeMetadataRetriever();
		
		owner.panTracksDisplay();
		
		owner.trackInfoTitle = item.title;
		// These are blanked rather than left alone, so values set for a track shown earlier are
		// not displayed again.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.sendClearShoutcastInfoSignal();
		
		owner.showingTrackInfo = true;
		
		// Track info dialog
		owner.showDialog(2);
	}

};
