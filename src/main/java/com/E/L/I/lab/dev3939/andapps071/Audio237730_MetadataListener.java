package com.E.L.I.lab.dev3939.andapps071;

/** Hands one track's Shoutcast info to the screen, keeping bad HTML for error codes -3 and -1. */
final class Audio237730_MetadataListener implements MetadataTask.Listener {
	final Audio237730 activity;
	final AudioItem item;
	
	Audio237730_MetadataListener(Audio237730 outer, AudioItem audioItem) {
		activity = outer;
		item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo playlistResult) {
		// The item is passed so the info is shown for the track that asked for it.
		activity.showTrackInfo(item, playlistResult);
	}

	@Override
	public final void onError(String badHtml, int errCode) {
		// Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
		switch (errCode) {
		case -3:
		case -1:
			// A later error of either code overwrites the stored HTML.
			activity.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
