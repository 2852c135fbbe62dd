/*
 * Adds a stop flag and a send helper to IntentService. The loops in onHandleIntent read stopped,
 * which onDestroy sets. Replies go out through LocalBroadcastManager within the process.
 */
package com.belvotor.laguwannaonelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The cache's workers (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater): one
 * request after another on a worker thread, stopping when none is left. A request still running
 * when the service is stopped sees stopped and ends CANCELLED.
 */
abstract class WorkerService extends IntentService {

    volatile boolean stopped;

    WorkerService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, because the running onHandleIntent keeps going on its own
        // thread and can only learn of the stop through this flag.
        stopped = true;
        super.onDestroy();
    }

    /**
     * Sends a reply to AudioCacheService, whose receivers listen in the default category.
     */
    final void send(Intent reply) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
