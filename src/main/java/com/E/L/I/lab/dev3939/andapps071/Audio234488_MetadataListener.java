/*
 * Receives the outcome of a MetadataTask for one AudioItem: a result is handed to
 * Audio234488.showTrackInfo together with that item, and some errors keep their text.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class Audio234488_MetadataListener implements MetadataTask.Listener {
    final Audio234488 audio;
    final AudioItem item;

    Audio234488_MetadataListener(final Audio234488 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo playlistResult) {
        this.audio.showTrackInfo(this.item, playlistResult);
    }

    @Override
    public final void onError(final String str, final int n) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored and
        // leaves the earlier value in place.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
