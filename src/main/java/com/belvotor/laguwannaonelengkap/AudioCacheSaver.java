/*
 * Saves a registered cache index to app-private storage as JSON on a worker thread. onStartCommand
 * puts the service in the foreground before each request is queued. onHandleIntent looks up the
 * map, writes it with write unless stopped, replies and leaves the foreground. AudioCacheUpdater
 * also uses write and workNotification.
 */
package com.belvotor.laguwannaonelengkap;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to the app's private file of that name on a worker
 * thread, in the foreground while it works, and replies SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends WorkerService {

    private static final String FILENAME = "com.belvotor.laguwannaonelengkap.extra.FILENAME";
    private static final String BROADCAST = "com.belvotor.laguwannaonelengkap.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioCacheUpdater's id, so each worker's notification has an id of its own.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a worker shows while it is in the foreground, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification workNotification(Context ctx) {
        return new NotificationCompat.Builder(ctx, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Writes the map, least recently used item first, as a JSON array of each item's key and
     * fields: the one format that AudioCacheLoader.read reads.
     */
    static void write(Context ctx, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // The snapshot is a copy taken under the map's lock, so the JSON is built with no lock
        // held.
        for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            items.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("cached", item.cached)
                    .put("tempPath", item.tempPath));
        }
        // MODE_PRIVATE replaces any earlier content of the file, and the whole array is written as
        // one UTF-8 line.
        try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes("UTF-8"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the request, so the service is in the foreground from the
        // moment each request arrives.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // A stop that comes before this request begins means nothing is written.
        if (stopped) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.putExtra(FILENAME, filename);
        send(reply);
        // Leaves the foreground and removes the notification once this request has replied.
        stopForeground(true);
    }
}
