/*
 * Passes a metadata result for its item to the owner's gotTrackInfo; on failure it stores the page
 * text in lastBadHtml only for reasons -3 and -1 and ignores others.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio235107_MetadataListener implements
		MetadataTask.Listener {
	
	final Audio235107 owner;
	final AudioItem item;
	
	Audio235107_MetadataListener(
			Audio235107 audio235107,
			AudioItem audioItem) {
		owner = audio235107;
		item = audioItem;
	}

	@Override
	public final void onFailure(String html, int reason) {
		// only these failure reasons keep the page text
		if (reason == -3
				|| reason == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(PlaylistResult track) {
		owner.gotTrackInfo(item, track);
	}
}
