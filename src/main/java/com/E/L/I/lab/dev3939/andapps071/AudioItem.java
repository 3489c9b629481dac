package com.E.L.I.lab.dev3939.andapps071;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it comes from and what it is.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, named in the playlist's track-types array. */
    public enum SourceType {
        /** A remote file. */
        FILE,
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A live Shoutcast stream. */
        STREAM,
        /** A podcast feed that the playlist manager expands into its items. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The source type of a track-types array entry: file, url, stream or feed. */
        public static SourceType fromType(String type) {
            // "file" means an app asset, not a remote FILE. "url", null and any unknown type give
            // FILE.
            if ("file".equals(type)) {
                return ASSET;
            } else if ("stream".equals(type)) {
                return STREAM;
            } else if ("feed".equals(type)) {
                return FEED;
            }
            return FILE;
        }
    }

    /**
     * Shared by empty(). isSameAs never matches it, not even with itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    public SourceType source = SourceType.FILE;

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /** A remote file that the cache may download. */
    public boolean isCacheable() {
        // Asset, stream and feed tracks are never cached, nor are non-http uris.
        return source == SourceType.FILE && isHttp();
    }

    /** Whether the share text names the track's address. */
    public boolean showsUri() {
        return !isAsset() && isHttp();
    }

    private boolean isHttp() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // Tracks match by uri alone; an empty uri never matches.
        return other != null && this != EMPTY && other != EMPTY && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in CREATOR.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // The source goes by constant name: reordering SourceType keeps parcels readable,
            // renaming a constant does not.
            item.source = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
