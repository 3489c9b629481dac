package com.E.L.I.lab.dev3939.andapps071;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
interface TrackInfoListener {

    /** The tags of the track, or null when they could not be read. */
    void onTrackInfo(TrackInfo result);
}
