/*
 * Forwards metadata results for one item to its activity: shoutcast info goes to
 * Audio234643.handleShoutcastInfo, and for error codes -3 and -1 the failing URL is kept in
 * lastBadUrl; other codes are ignored.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234643_ShoutcastInfoListener implements MetadataTask.TrackListener {
	final Audio234643 activity;
	final AudioItem item;
	Audio234643_ShoutcastInfoListener(Audio234643 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		Audio234643.handleShoutcastInfo(activity, item, shoutcastInfo);
	}
	@Override
	public final void onError(String badUrl, int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastBadUrl = badUrl;
		}
	}
}
