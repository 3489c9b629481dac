package com.E.L.I.lab.dev3939.andapps071;

/**
 * Inner class responsible for showing information about a current track.
 */
final class Audio235069_MetadataListener implements MetadataTask.Listener {
    final Audio235069 outer;
    final AudioItem item;
    Audio235069_MetadataListener(final Audio235069 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // Shows the track info once the metadata is available.
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        // Passes the result through unchanged, paired with the item given at construction.
        outer.showTrackInfo(item, playlistResult);
    }

    /**
     * Each -3 or -1 call replaces the saved HTML, so only the latest one is kept. The HTML is
     * stored even when it is null.
     */
    @Override
    public final void onStatus(final String html, final int code) {
        // Only the codes -3 and -1 keep the HTML; other codes are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        // Saved on the outer activity so it is available after this callback returns.
        outer.lastBadHtml = html;
    }
}
