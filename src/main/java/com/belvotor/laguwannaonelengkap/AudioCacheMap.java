/*
 * Keeps one cache index: each song key maps to a CacheItem in an access-ordered LinkedHashMap
 * capped at size. Every setter goes through item(), which creates a READY item for an unknown key,
 * so setting anything on a key starts tracking it. removeEldestEntry then evicts past the cap
 * through drop. Both listeners are read once into a local and called on the caller's thread while
 * the lock is held.
 */
package com.belvotor.laguwannaonelengkap;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of songs by key (the song's URL), bounded to its size: past it the least recently
 * used item is dropped and its file deleted. Used from the main thread and from workers, so every
 * access holds the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when an item is dropped from a full map: its key, its file's path and whether the file
     * is gone.
     */
    interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(AudioCacheService.cacheSize(), null);

    /**
     * Ending of the file a song downloads into, beside its final path.
     */
    static final String TEMP_SUFFIX = ".part";

    volatile CacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // With true as the third argument, entries are kept in access order: each get or put moves
        // its key to the end, so the eldest is the least recently used. isCached and getItem count
        // as uses; isTracked and snapshot do not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Inside the anonymous map, size() is its own count, so the cap needs the outer
                // field's name. With a cap of 3, the fourth put sees 4 > 3, drops the eldest and
                // returns true so LinkedHashMap removes it.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void drop(String key, CacheItem item) {
        if (item.cached) {
            String path = getFilePath(key);
            File file = new File(path);
            // A missing file counts as gone, and a non-empty directory at the path counts as not
            // gone. Items that are not cached are dropped with no delete and no listener call.
            boolean deleted = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(key, path, deleted);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        // A key that is not yet tracked always fires, even for READY, which is the new item's
        // default. Example: setStatus(k, DOWNLOADING) twice fires once.
        boolean tracked = items.containsKey(key);
        CacheItem item = item(key);
        if (tracked && (item.status == status)) {
            return;
        }
        item.status = status;
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the key's item, or the empty item for a key that is not tracked.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns the tracked item itself, not a copy. For an untracked key a new empty item comes
        // back and nothing is added.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * @return the public Music folder of external storage, where the songs go.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * @return the last segment of the key's URL path: ".../song.mp3" gives "song.mp3".
     */
    String getFileName(String key) {
        String name = (key != null) ? Uri.parse(key).getLastPathSegment() : null;
        return (name != null) ? name : "";
    }

    String getFilePath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    String getTempPath(String key) {
        return getFilePath(key) + TEMP_SUFFIX;
    }

    /**
     * @return a copy of every item, least recently used first.
     */
    synchronized LinkedHashMap<String, CacheItem> snapshot() {
        // The copy keeps insertion order, which is the source's use order. Its items are copies
        // that later changes do not reach.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    synchronized void put(String key, CacheItem item) {
        items.put(key, item);
    }

    /**
     * Puts the other map's items into this one, replacing this one's for the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock, then each item is put under this
        // map's lock, least recently used first. The other map's most recent key thus ends up most
        // recent here, and puts past the cap evict this map's eldest.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
