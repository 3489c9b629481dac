/*
 * Reads the metadata tags of a track in the app's assets off the caller's thread. It hands the
 * result to the listener given at construction, or null when the retriever fails.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; delivers null when they cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is used. The task owns it, closing it and releasing the retriever
     * whether reading succeeds or throws.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd[0].getFileDescriptor(), fd[0].getStartOffset(), fd[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to free.
            }
            try {
                fd[0].close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
