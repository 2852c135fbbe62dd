/*
 * Holds one song's state: its status, its download progress shown as a percent, whether its file
 * is in place, and the path of its part file. The fields are volatile, so the getters, which take
 * no lock, see the latest write.
 */
package com.belvotor.laguwannaonelengkap;

/**
 * One song's entry in an AudioCacheMap. Only the map changes it, under its lock.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    volatile Status status = Status.READY;
    volatile int progress;
    volatile boolean cached;
    volatile String tempPath = "";

    /**
     * @return the item for "no item": READY, no progress, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy used by snapshot, so that a saved index is not changed by later
     * updates.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.cached = cached;
        item.tempPath = tempPath;
        return item;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCached() {
        return cached;
    }

    public String getTempPath() {
        return tempPath;
    }

    @Override
    public String toString() {
        return status + " " + progress + "% " + (cached ? "cached" : "not cached");
    }
}
