/*
 * Runs AudioCacheService through AndroidHost as a manual download: each URL goes in as a DOWNLOAD
 * intent, the host runs until no item is queued or downloading, and then the recorded broadcasts
 * and final cache entries are printed.
 */
package com.belvotor.laguwannaonelengkap;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: AudioCacheService downloads each song URL given in the system property "urls"
 * (comma-separated) into its cache, with Robolectric standing in for Android. It prints each
 * AudioCache broadcast and, at the end, each key's item and file path. The plain test command
 * does not run it: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() {
        String urls = System.getProperty("urls", "");
        // Without the property the run stops here, before any service is started.
        if (urls.isEmpty()) {
            throw new IllegalArgumentException("give the song URLs: -Durls=http://127.0.0.1:8000/a.mp3,...");
        }
        AndroidHost host = new AndroidHost();
        AudioCacheService service = null;
        String[] keys = urls.split(",");
        for (String key : keys) {
            // Every key is later read from the last returned service, so this relies on each start
            // handing back the same instance.
            service = (AudioCacheService) host.start(host.action("DOWNLOAD").putExtra(AndroidHost.EXTRA + "FROM_URI", key));
        }
        // The lambda needs a variable that is never reassigned, which service is not.
        AudioCacheService cache = service;
        host.runUntil(() -> {
            for (String key : keys) {
                CacheItem.Status status = cache.getItem(key).getStatus();
                // Any status other than these two counts as settled and lets the wait end.
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    return false;
                }
            }
            return true;
        });
        for (Intent broadcast : host.broadcasts) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
        for (String key : keys) {
            System.out.println(key + ": " + cache.getItem(key) + " at " + cache.getFilePath(key));
        }
        host.close();
    }
}
