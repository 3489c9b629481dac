package com.E.L.I.lab.dev3939.andapps071;

/**
 * Shows the track info dialog with only the item's title and description, with the other fields
 * blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio234057 owner;

	final AudioItem item;
	
	ShowTrackInfoRunnable(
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

		Audio234057.access$5300(owner);
		
		// Runs before the fields are set, unlike TrackInfoLoadedCallback, which calls it after
		// setting them.
		Audio234057.access$5500(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio234057.access$5100(owner);
		
		owner.showingTrackInfo = true;
		
		// Track info dialog
		owner.showDialog(2);
	}

};
