package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline cache's entries by uri, with their files; thread-safe, saved as JSON.
 */
public class AudioCacheMap {

    /**
     * Told whether the old file of an entry was deleted when the entry got a new one.
     */
    public interface DeleteCallback {
        void onDeleteResult(String itemKey, String itemPath, boolean deleted);
    }

    /** Shared stand-in for "no map"; never written. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    public volatile DeleteCallback deleteCallback;
    public volatile AudioCacheListener.StatusListener statusListener;

    /**
     * Insertion order is kept, so writeTo saves entries in the order they were first made. Every
     * access holds this map's lock.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** An entry exists, in any state. */
    public synchronized boolean isDownloaded(String key) {
        // A null key is never present. An entry made only by setStatus or setProgress also counts.
        return key != null && items.containsKey(key);
    }

    /** An entry exists and its file is fully downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.flagged;
    }

    /**
     * Creates the entry when missing and stamps its change time. The listener runs after the lock
     * is released, so it never holds up other callers of the map.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // Read once, so a listener cleared by another thread between the check and the call is
        // still not null here.
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).flagged = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Gives the entry its file. An existing file that the entry had under another path is
     * deleted, and the result goes to deleteCallback.
     */
    public void setPath(final String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = entry(key);
            // The old path is read and replaced in one locked step. Two concurrent calls therefore
            // never both see the same old path.
            oldPath = item.filePath;
            // A null path is kept as "", the same as "no file". Passing null still deletes an
            // existing old file.
            item.filePath = path != null ? path : "";
        }
        // The existence check and the delete run outside the lock, so disk work does not block
        // other callers.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new DeleteFileTask(new DeleteFileTask.ResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(key, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Returns the live entry, not a copy, for a known key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file of an entry, given its key. A path is also accepted: an absolute one comes back
     * unchanged, a bare name is taken as a file of the cache directory.
     */
    public String getItemPath(String keyOrPath) {
        if (keyOrPath == null || keyOrPath.length() == 0) {
            return "";
        }
        synchronized (this) {
            // A key is tried first, so a string that is both a key and a path gives the entry's
            // file.
            CacheItem item = items.get(keyOrPath);
            if (item != null) {
                return item.filePath;
            }
        }
        if (new File(keyOrPath).isAbsolute()) {
            return keyOrPath;
        }
        // For example, "a.mp3" gives "<cache directory>/a.mp3".
        return new File(getDirectory(), keyOrPath).getPath();
    }

    public String getDirectory() {
        Context context = AppUtils.getAppContext();
        // getExternalFilesDir returns null when external storage is unavailable; the app's
        // internal files directory is used instead. The directory is not created here.
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    /** Where a download of the uri is saved: its hash and its last path segment. */
    public String getDownloadPath(String uri) {
        // getLastPathSegment is null for a uri with no path, so only ".mp3" is used then.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = ".mp3";
        }
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Takes in the other map's entries. For a key both maps hold, a flagged entry wins over one
     * that is not, otherwise the later change wins.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under the other map's lock and applied under this one. The two locks
        // are never held together, so two maps merging into each other at once cannot deadlock.
        // The maps also never share an entry object.
        List<CacheItem> others = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                others.add(copy(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.key);
                // With equal flags and equal change times, the current entry stays.
                if (mine == null || (item.flagged && !mine.flagged)
                        || (item.flagged == mine.flagged && item.updated > mine.updated)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /**
     * The whole map is written under the lock, so the file holds one consistent state. The stream
     * is flushed but not closed.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                JSONObject json = new JSONObject();
                json.put("key", item.key);
                json.put("path", item.filePath);
                json.put("flagged", item.flagged);
                json.put("state", item.state.name());
                json.put("progress", item.progress);
                json.put("updated", item.updated);
                array.put(json);
            }
            JSONObject root = new JSONObject();
            // readFrom does not check the version.
            root.put("version", 1);
            root.put("items", array);
            out.write(root.toString().getBytes("UTF-8"));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the whole stream and does not close it. A missing root object, "items" array or "key"
     * throws IOException; other fields fall back to defaults. When a key repeats, the later entry
     * wins.
     */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        // A read map has no delete callback until one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("key"));
                item.filePath = json.optString("path", "");
                item.flagged = json.optBoolean("flagged", false);
                // optString gives "" for a missing state; valueOf then throws, and stateOf turns
                // that into NONE, as for any unknown name.
                item.state = stateOf(json.optString("state"));
                item.progress = json.optInt("progress", 0);
                item.updated = json.optLong("updated", 0);
                map.items.put(item.key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    private static CacheItem.CacheState stateOf(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.filePath = item.filePath;
        copy.flagged = item.flagged;
        copy.state = item.state;
        copy.progress = item.progress;
        copy.updated = item.updated;
        return copy;
    }

    /** The entry of the key, made when missing; its change time is stamped. Hold the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        // Every write stamps the time, even when the value is unchanged; merge compares this time.
        item.updated = System.currentTimeMillis();
        return item;
    }
}
