package com.E.L.I.lab.dev3939.andapps071;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is "".
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads artist (else album artist), album and year (else the first 4 characters of the date)
     * from a retriever whose data source is set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.length() == 0) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date longer than 4 characters is cut, so "19991231" becomes "1999". A shorter or
            // empty date is used whole.
            year = date.length() > 4 ? date.substring(0, 4) : date;
        }
        // Album has no fallback tag, unlike artist and year.
        return new TrackInfo(artist, tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming makes a blank tag count as missing, so the fallback tags above are tried.
        return value != null ? value.trim() : "";
    }
}
