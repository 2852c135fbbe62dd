/*
 * Loads a saved song index from app-private storage on a worker thread and hands it to
 * AudioCacheService under the file's name. read parses the JSON array that AudioCacheSaver.write
 * produces into a fresh AudioCacheMap. onHandleIntent runs read, registers the map only if the
 * service was not stopped meanwhile, and turns each outcome into the action of one reply
 * broadcast.
 */
package com.belvotor.laguwannaonelengkap;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap on a worker thread, registers it
 * under that name and replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with FILENAME and
 * the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends WorkerService {

    private static final String EXTRA = "com.belvotor.laguwannaonelengkap.extra.";
    private static final String BROADCAST = "com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a file that AudioCacheSaver.write wrote.
     *
     * @throws FileNotFoundException where there is no such file.
     */
    static AudioCacheMap read(Context ctx, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        // Lines are joined without their breaks, which only drops whitespace between JSON tokens.
        // For a missing file, openFileInput throws FileNotFoundException before anything is
        // parsed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        JSONArray items = new JSONArray(text.toString());
        // Items are put least recently used first, as write stored them, so the use order is
        // rebuilt. A file with more items than cacheSize() drops the earliest while loading, and
        // drop still deletes the files of cached ones even though no listener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            // A name that is not a Status constant throws IllegalArgumentException, and a missing
            // field throws JSONException; onHandleIntent turns both into ERROR.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.cached = entry.getBoolean("cached");
            item.tempPath = entry.getString("tempPath");
            map.put(entry.getString("key"), item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = read(this, filename);
            // stopped is read only after the whole file is parsed, so a stop during reading still
            // costs the read, but the map is then never registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.putExtra(EXTRA + "FILENAME", filename);
        // The flag goes back, defaulting to false, so the receiver knows whether to merge without
        // keeping the request.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        send(reply);
    }
}
