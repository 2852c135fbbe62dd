/*
 * Marks a downloaded song in an index that need not be the one loaded. It takes the map from
 * getCacheMap, else from AudioCacheLoader.read, else a fresh one. It changes the key through the
 * map's setters and rewrites the whole file with AudioCacheSaver.write.
 */
package com.belvotor.laguwannaonelengkap;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED in the index of AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one read from the file, else a new one), saves it to that
 * file on a worker thread, in the foreground while it works, and replies SAVED, ERROR or CANCELLED
 * carrying the request's extras.
 */
public class AudioCacheUpdater extends WorkerService {

    private static final String EXTRA = "com.belvotor.laguwannaonelengkap.extra.";
    private static final String BROADCAST = "com.belvotor.laguwannaonelengkap.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the request is queued, as AudioCacheSaver does, with the
        // same notification.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                    }
                }
                // When the map is the registered one, its status listener hears the change to
                // DOWNLOADED.
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        // Every request extra, KEY and AUDIO_CACHE_FILENAME among them, goes back with the reply.
        reply.putExtras(request);
        send(reply);
        stopForeground(true);
    }
}
