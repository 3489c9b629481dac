package com.E.L.I.lab.dev3939.andapps071;

/**
 * The status of a Shoutcast stream, as its status page reports it.
 */
final class ShoutcastInfo {

    /**
     * Only this exact instance means "no info"; a new instance with the same empty values does
     * not, since empty() is compared by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", 0, 0, 0, 0, 0, 0);

    private final String title;
    /** Non-zero when the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;

    ShoutcastInfo(String title, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.title = title != null ? title : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one instance that means "no stream info"; compared by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song title the stream reports; "" if none, never null. */
    String getTitle() {
        return title;
    }
}
