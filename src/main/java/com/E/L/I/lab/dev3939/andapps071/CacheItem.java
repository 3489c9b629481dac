package com.E.L.I.lab.dev3939.andapps071;

/**
 * One entry of the offline cache: a remote uri, the file it was saved to and its state.
 */
public class CacheItem {

    /**
     * The state of an entry. READY means idle; flagged then tells whether a file is present.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Shared by every lookup that finds nothing; never written. */
    private static final CacheItem EMPTY = new CacheItem("");

    public String key;
    /**
     * Starts as an empty string, not null.
     */
    public String filePath = "";
    public boolean flagged;
    /**
     * Every new entry starts in NONE, with no progress and no file.
     */
    public CacheState state = CacheState.NONE;
    public int progress;
    public long updated;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Always returns the same instance, so callers can test for it with ==.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
