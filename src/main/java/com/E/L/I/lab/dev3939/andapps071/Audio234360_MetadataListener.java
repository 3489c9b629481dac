/*
 * Receives a MetadataTask outcome for one AudioItem: a result goes to the owner's showTrackInfo
 * along with that item, and an error may leave the raw response in the owner's lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234360_MetadataListener implements MetadataTask.Listener {

	final Audio234360 owner;
	final AudioItem item;

	Audio234360_MetadataListener(Audio234360 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(String html, int code) {
		// keep the response only for these two error codes
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}

}
