/*
 * Passes a metadata request's outcome to the Audio235032 activity: a result is shown for the
 * stored item through showTrackInfo, while an error only records its message.
 */
package com.E.L.I.lab.dev3939.andapps071;

/* Receives the outcome of a metadata request for a track */
final class Audio235032_MetadataListener implements MetadataTask.Listener {
    final Audio235032 activity;
    final AudioItem item;
    
    Audio235032_MetadataListener (final Audio235032 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult (final ShoutcastInfo result) {
        this.activity.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -1 and -3 store the message in lastBadHtml; any other code is ignored.
        switch(code) {
            case -1:
            case -3:
                this.activity.lastBadHtml = message;
                break;
        }
    }

}
