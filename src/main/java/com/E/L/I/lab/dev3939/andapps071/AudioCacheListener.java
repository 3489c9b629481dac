package com.E.L.I.lab.dev3939.andapps071;

/**
 * What the screens ask of the offline cache; implemented by AudioCacheService.
 */
public interface AudioCacheListener {

    /**
     * Told of every state change of a cache entry.
     */
    public interface StatusListener {
        /**
         * Called with the entry's key on every state change.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemProgress(String key, int percent);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getItemPath(String keyOrPath);

    CacheItem getItem(String key);

    /**
     * Download calls take a uri, while the other calls take a key.
     */
    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteItem(String key);

    /**
     * Takes a file name, the same name AudioCacheLoader reads a cache map from.
     */
    void requestLoad(String filename);
}
