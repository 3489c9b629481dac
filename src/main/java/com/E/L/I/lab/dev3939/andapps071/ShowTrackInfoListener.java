/*
 * Receives the outcome of a MetadataTask for one item: a result is passed on to
 * owner.showTrackInfo, and the error text is kept for two result codes.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class ShowTrackInfoListener implements MetadataTask.Listener {

    final Audio232697 owner;
    final AudioItem item;

    ShowTrackInfoListener(Audio232697 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String resultString, int resultCode) {
        // Only codes -3 and -1 store resultString in owner.lastBadHtml; any other code is ignored,
        // and nothing is shown to the user here.
        switch (resultCode) {
            case -3:
            case -1: {
                owner.lastBadHtml = resultString;
                break;
            }
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo playlist) {
        owner.showTrackInfo(item, playlist);
    }
}
