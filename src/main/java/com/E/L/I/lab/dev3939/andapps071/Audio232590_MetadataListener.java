/*
 * Forwards the outcome of a metadata task for one audio item to Audio232590. A result goes to
 * onTrackInfoLoaded, and error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio232590_MetadataListener implements MetadataTask.Listener {

	final Audio232590 activity;
	final AudioItem item;
	
	Audio232590_MetadataListener(Audio232590 audio232590, AudioItem audioitem) {
		super();
		activity = audio232590;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		activity.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String badhtml, int error) {
		// Any other error code is ignored and leaves lastBadHtml as it was.
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = badhtml;
			break;

		default:
			break;
		}
	}

}
