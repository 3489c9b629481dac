package com.E.L.I.lab.dev3939.andapps071;

/** Receives the outcome of a metadata lookup for an item */
final class ItemLoadListener implements MetadataTask.Listener {
	
	final Audio232668 activity;
	final AudioItem item;
	
	ItemLoadListener(Audio232668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override public final void onError(String rawMetadata, int status) {
		// Only these two error codes keep the raw metadata
		switch (status) {
		// The raw metadata is kept only for status -3 and -1; other error codes leave lastBadHtml
		// unchanged.
		case -3:
		case -1:
			activity.lastBadHtml = rawMetadata;
			break;
		}
	}
	
}
