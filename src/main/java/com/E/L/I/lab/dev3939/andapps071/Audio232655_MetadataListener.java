package com.E.L.I.lab.dev3939.andapps071;

/**
 * Metadata listener bound to one audio item; it forwards stream info to the activity and keeps
 * only some kinds of bad HTML.
 */
final class Audio232655_MetadataListener implements MetadataTask.Listener {

	final Audio232655 this$0;
	final AudioItem val$item;
	
	Audio232655_MetadataListener(Audio232655 audio232590, AudioItem audioitem) {
		super();
		this$0 = audio232590;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String badhtml, int error) {
		// Only error codes -3 and -1 store the HTML; other codes drop it.
		switch (error) {
		case -3:
		case -1:
			this$0.lastBadHtml = badhtml;
			break;

		default:
			break;
		}
	}

}
