/*
 * Lists the calls a bound client can make on the audio cache. A client casts the binder it gets
 * from onBind, calls getService and then uses this interface like a local object, as
 * aBoundClientSetsAndReadsItems does. Status changes reach the client through the listener it
 * sets.
 */
package com.belvotor.laguwannaonelengkap;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: AudioCacheService implements it and onBind
 * hands it on through a ServiceBinder.
 */
public interface CacheController {

    /**
     * Told the key and the new status on every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    boolean download(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setCached(String key, boolean cached);
}
