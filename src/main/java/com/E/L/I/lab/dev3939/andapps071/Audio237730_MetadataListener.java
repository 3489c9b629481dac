package com.E.L.I.lab.dev3939.andapps071;

/** An anonymous inner class */
final class Audio237730_MetadataListener implements MetadataTask.Listener {
	final Audio237730 this$0;
	final AudioItem val$item;
	
	/** Construct it */
	Audio237730_MetadataListener(Audio237730 outer, AudioItem delegate1) {
		this$0 = outer;
		val$item = delegate1;
	}
	
	@Override
	public final void onResult(ShoutcastInfo playlistResult) {
		this$0.showTrackInfo(val$item, playlistResult);
	}

	@Override
	public final void onError(String badHtml, int errCode) {
		// Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
		switch (errCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
