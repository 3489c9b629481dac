package com.E.L.I.lab.dev3939.andapps071;

/**
 * Fallback that shows track info with only the item's title and description, with all retrieved
 * metadata left empty.
 */
final class Audio232655_ShowTrackInfoRunnable implements Runnable {

	final Audio232655 this$0;
	final AudioItem val$item;
	
	Audio232655_ShowTrackInfoRunnable(Audio232655 audio232590, AudioItem audioitem) {
		super();
		this$0 = audio232590;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.closeMetadataRetriever();
		this$0.panTracksDisplay();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.sendClearShoutcastInfoSignal();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
