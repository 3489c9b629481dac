/*
 * The tag read runs in doInBackground, and onPostExecute hands the result, or null, to the
 * listener.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https) or local track; delivers null when they cannot be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network uri goes through the overload that takes headers, with an empty map here.
            // Any other string is passed as a path.
            if (uri[0].startsWith("http://") || uri[0].startsWith("https://")) {
                retriever.setDataSource(uri[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri[0]);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release is guarded so that its failure cannot replace the result already returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
