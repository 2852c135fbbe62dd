/*
 * Runs an Android service that tracks downloaded audio files in an AudioCacheMap keyed by source
 * URL, and does its work by starting helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) with intents. It then listens for their local broadcasts
 * and sends its own AudioCache broadcasts. Clients call it through a binder or start commands to
 * download, delete, save or load. Shared state ties these together: the current map and its
 * filename, a static registry of maps by filename, a set of pending URLs, and a count of active
 * downloads that keeps the service in the foreground until it falls to zero. Status changes stamp
 * lastChangeTime and completed saves stamp lastSaveTime, and comparing the two decides whether a
 * save is needed. onCreate must run before anything broadcasts, because it sets up the broadcast
 * manager and the receivers.
 */
package com.belvotor.laguwannaonelengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is the main class that handles all the audio downloads and cache.
 */
public class AudioCacheService extends Service implements CacheController {
    
    /**
     * Set by every status change and by merges or loads, and compared with lastSaveTime in
     * hasChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the filename in savingFilename.
     */
    private long lastSaveTime;
    /**
     * URLs handed to FileDownloader (or reported as downloading) whose outcome has not arrived
     * yet; it is lazily created and set back to null whenever it empties, so every reader checks
     * for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Filename of the save in progress; while it is set, startSaver ignores repeat requests for
     * that same name. The saver receiver and the lifecycle methods reset it to "".
     */
    private String savingFilename;
    /**
     * Filename of the load in progress; load skips a second request for the same name until a
     * loader broadcast or the lifecycle methods clear it.
     */
    private String loadingFilename;
    /**
     * Load waiting on a finished save: when non-empty, the saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and load clears it if that file gets loaded first.
     */
    private String pendingFilename = "";
    /**
     * Incremented once per started download and decremented once per finished, cancelled or failed
     * one; it is clamped at zero, and reaching zero saves changes and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy, so
     * the null checks there make setup and teardown idempotent.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // init static caches map
    private static Map<String,AudioCacheMap> cacheMaps;

    // keep track of the current filename
    String currentFilename = "";

    /**
     * Assigned in onCreate; every broadcast method and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional client callback, invoked after the local STATUS_CHANGE broadcast for each status
     * change.
     */
    private CacheController.StatusListener statusListener;


    /**
     * Turns AudioCacheMap deletion results into DELETED broadcasts, or into ERROR broadcasts that
     * carry the path in the message. It is attached to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String key, final String path, boolean deleted) {
            if (!deleted) {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            } else {
                broadcastDeleted(key, path);
            }
        }
    };

    /**
     * The map the service currently works on; selectCache or a merged load may swap it for a
     * registered map, and onDestroy sets it to null, which is why the public accessors check for
     * null.
     */
    AudioCacheMap cache;
    {
        // The instance initializer gives the service a map before onCreate runs; that map has no
        // status listener until onCreate attaches internalStatusListener.
        cache = new AudioCacheMap(cacheSize(), deleteListener);  // create the cache map
    }

    /**
     * Attached as statusListener to each map the service uses. It is the single place where status
     * changes reach the rest of the app.
     */
    private CacheController.StatusListener internalStatusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {

            // Stamping the change time here makes hasChanges true until the next completed save,
            // so saveIfChanged and ONLY_IF_CHANGED requests persist it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belvotor.laguwannaonelengkap.extra.STATUS", status.name());
            intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FILE", key);

            // Local broadcasts carry the status by its enum name and the URL key under the FILE
            // extra.
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The first constructor argument for every AudioCacheMap created here, so all maps get the
     * same value.
     */
    static int cacheSize() {
        return 1024;
    }


    /**
     * Each call adds one to activeDownloads, and the receivers take one away per outcome. Because
     * the notification id is the same one the progress updates use, those updates replace this
     * notification in place.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Static, so maps outlive a service instance and can be looked up by filename from anywhere
     * via getCacheMap. A null or empty filename is ignored; a null map removes the entry. The
     * ConcurrentHashMap is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Reads the flag that markNotFound writes, from preferences named after this class. An empty
     * filename returns false without reading them; filename must not be null, since its length is
     * read first.
     */
    static boolean isNotFound(Context ctx, String filename) {
        boolean notFound = false;
        if (filename.length() <= 0) {
            return notFound;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_"+filename, false);
        }
        return notFound;
    }


    /**
     * Nothing happens for a null or empty filename or a null map, or while a save of that same
     * filename is still running. The map is registered under the filename before the saver starts,
     * so getCacheMap can find it by that name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            // Example: two SAVE_CACHE requests for "a" arrive before the saver answers, so only
            // the first starts AudioCacheSaver; the guard lifts when the saver receiver clears
            // savingFilename.
            if (!filename.equals(savingFilename)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saver.putExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME", filename);
                savingFilename = filename;
                // startForegroundService, unlike the plain startService used for the loader and
                // downloader, requires the saver to go foreground itself on newer platform
                // versions.
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }


    /**
     * Saves under currentFilename; when that is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFilename, cache);
        }
    }


    /**
     * Clears the content text on the shared builder so a new download does not show the previous
     * file's name; progress values set earlier on the builder stay on it.
     */
    private void startForegroundNotification() {
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
    }


    /**
     * Sent instead of starting a download when the key is already cached and its file exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Example: a status change at t=100 and a completed save at t=200 give false; another change
     * at t=250 gives true again.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }


    /**
     * Built once and reused, so later setContentText and setProgress calls change this one
     * builder. The channel id must match the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * ArraySet ignores a repeat add, so one key counts as pending only once.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }


    /**
     * Saves the current map under the given name, which may differ from currentFilename; the
     * SAVE_CACHE command falls back to currentFilename when no name is given.
     */
    final void save(String filename) {
        startSaver(filename, cache);
    }


    public final void setStatusListener(CacheController.StatusListener listener) {
        statusListener = listener;
    }


    /**
     * Each of these delegates to the current map and does nothing after onDestroy has nulled it;
     * status changes reach clients through internalStatusListener.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when none is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }


    /**
     * If a map is registered under the filename, it is adopted: it gets this service's listeners
     * and, when allowAmend is set and it differs from the current map, the current map's entries
     * merged into it. Otherwise a fresh map is made, registered and filled by a load.
     * currentFilename changes in both cases.
     */
    final void selectCache(String filename, boolean allowAmend) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // The fresh map replaces the current one without merging, so entries only in the old
            // map are not carried over in this branch.
            cache = new AudioCacheMap(cacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(filename, cache);

            // load cache from previously saved file
            load(filename);

        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = internalStatusListener;
            // Example: the in-memory map holds a download started before the saved list finished
            // loading; with allowAmend the loaded map takes that entry in and stays as the current
            // map.
            if (allowAmend && (cache != null) && (cacheMap != cache)) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFilename = filename;
    }


    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Starts AudioCacheLoader with a plain startService; the result arrives through
     * AudioCacheLoaderReceiver. A null or empty filename, or one already being loaded, is ignored.
     */
    final void load(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME", filename);

                loadingFilename = filename;
                startService(load);

                // A load started here satisfies any load that was waiting on a save, so the saver
                // receiver will not start it a second time.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }


    /**
     * The path argument is passed on to the map unchanged as its key.
     */
    public final void setCached(String path, boolean cached) {
        if (cache != null) {
            cache.setCached(path, cached);
        }
    }


    /**
     * Null-safe: false when nothing is pending or the key is null.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null) && (key != null) && pendingUrls.contains(key);
    }


    /**
     * Sent both for map-driven deletions (via deleteListener) and for file deletions started by
     * delete.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; only the filename identifies which one it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent= new Intent();
        intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastLoaded(String filename) {
        Intent intent= new Intent();
        intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Error broadcast with an empty FILE extra and no message, used when no key or message is
     * known.
     */
    final void broadcastError() {
        Intent intent= new Intent();
        intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Error broadcast for one key, with a readable message.
     */
    final void broadcastError(String key, String message) {
       Intent intent= new Intent();
        intent.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Default download: uses the cached copy when present, no autoplay.
     */
    public final boolean download(String key) {
        return download(key, false, false, null);
    }


    /**
     * Returns true when the key is already pending, already cached with its file present (unless
     * overwrite is set), or a download was started; false for a null or empty key, a null map, or
     * no network. With overwrite set, the cache check is skipped but the downloader is still told
     * not to overwrite.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean download = false;

        // Example: download("u") twice in a row starts one FileDownloader; the second call returns
        // true at once, and activeDownloads stays at 1.
        if (isPending(key)) {
            return true;
        }
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // Being marked cached is not enough: the file must still exist on disk, otherwise the
            // code falls through to a fresh download.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // if we are not connected to the internet, do not attempt to download
            if (NetworkStatus.isConnected()) {
                // With no connection the method returns false and the item's status is left as it
                // was.
                // Only a download that is started raises activeDownloads; its result lowers it.
                startForegroundNotification();
                cache.setStatus(key, CacheItem.Status.QUEUED);

                // ensure the directory exists
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The temp path is only recorded in the map; the downloader is given the final
                // file path.
                String temp = cache.getTempPath(key);  // get the temp path
                cache.setTempPath(key, temp);  // assign the temp path

                // FileDownloader reports back through the broadcasts that FileDownloaderReceiver
                // handles.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI", key);
                intent.putExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.belvotor.laguwannaonelengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY", autoplay);
                // The current cache filename travels with the request and comes back in the
                // broadcasts, so the receiver can tell a download for the current map from one
                // started under a different map.
                intent.putExtra("com.belvotor.laguwannaonelengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.belvotor.laguwannaonelengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // never overwrite an existing file
                intent.putExtra("com.belvotor.laguwannaonelengkap.extra.OVERWRITE", false);

                // reject text/html responses
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.belvotor.laguwannaonelengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The key is marked pending only after the service start, and the return value
                // means the request was sent, not that the download succeeded.
                startService(intent);
                addPendingUrl(key);
                download = true;
            }
        }
        return download;
    }


    /**
     * Each accessor falls back to an empty value when the map is null, so callers after onDestroy
     * get "", false or CacheItem.empty() instead of a failure.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }


    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }


    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }


    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }


    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }


    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Returns true when the key is cached and there is a network connection, even if the path
     * turns out empty; it returns false otherwise and does nothing. True means the request was
     * accepted, not that the file is gone.
     */
    public final boolean delete(final String key) {
        boolean delete = false;
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // Deletion is refused without a connection, so a cached key stays cached while
            // offline.
            if (NetworkStatus.isConnected() && cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted off the calling thread by FileDeleter; the map is
                        // updated and DELETED or ERROR is broadcast only in the callback.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A missing file is treated as already deleted: the entry is reset at once
                        // and no DELETED broadcast is sent.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                delete = true;
            }
        }
        return delete;
    }


    /**
     * @param intent [Intent] that represents this binding.
     * @return [IBinder] for binding this service to a client.
     * Bindings allow client components (eg. activities) to control this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service, which gives clients the public
        // methods directly.
        return new ServiceBinder<>(this);
    }


    /**
     * Called by the OS when this service is being created.
     */
    @Override
    public void onCreate() {
        // The order below matters: the broadcast manager must exist before receivers are
        // registered and before any status change broadcasts.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkStatus gets a context here, before download or delete call
        // NetworkStatus.isConnected.
        NetworkStatus.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward; the builder's "audio_cache" id
        // refers to this channel. Low importance and disabled lights, vibration and badge keep
        // download progress quiet.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left in place from the instance initializer is kept; only a null or empty
        // placeholder is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }

        // Without this listener, status changes on the initial map would not be broadcast or
        // counted as unsaved changes.
        cache.statusListener = internalStatusListener;

        // Listens for all five FileDownloader outcomes.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguwannaonelengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belvotor.laguwannaonelengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguwannaonelengkap.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale saving guard left from a previous instance, so the first save
                // is not skipped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the loading guard for the same reason.
                loadingFilename = "";
            }
        }

        // Listens for the updater's results on downloads that finished for a map other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguwannaonelengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belvotor.laguwannaonelengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguwannaonelengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    /**
     * Called by the OS when this service is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so any saver result for the save started below arrives
        // after the service has stopped listening.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";

        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above, so this save cannot be skipped by the duplicate guard.
        saveIfChanged();

        // The map may live on in the static registry; detaching the listeners stops it from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }


    /**
     * Called by the OS when the system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        // Only the base handling runs; the cache is not trimmed here.
        super.onLowMemory();
    }


    /**
     * Called by the OS when this service receives a start command.
     *
     * @param intent The [Intent] data sent from the client along with the start request.
     * @param flags The flags that this request was created with.
     * @param startId Incremental [Int] representing this specific request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The start intent and its action must be non-null; an unknown action falls through and
        // does nothing.
        String action = intent.getAction();
        if (action.equals("com.belvotor.laguwannaonelengkap.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename; if both are empty, save
            // and load ignore the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean save = true;
            // Without ONLY_IF_CHANGED the save always runs, even when nothing changed.
            if (intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.ONLY_IF_CHANGED", false)) {
                save = hasChanges();
            }
            if (save) {
                save(filename);
            }

        } else if (action.equals("com.belvotor.laguwannaonelengkap.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            load(filename);

        } else if (action.equals("com.belvotor.laguwannaonelengkap.AudioCache.action.DOWNLOAD")) {

            // Same rules as the public download method; its boolean result is not used here.
            download(intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI"),
                    intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY_INTENT")
            );

        } else if (action.equals("com.belvotor.laguwannaonelengkap.AudioCache.action.DELETE")) {

            delete(intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI"));
        }
        // The service is not restarted with a null intent if the system kills it.
        return START_NOT_STICKY;
    }


    /**
     * Called by the OS when a task of this app has been removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the base behaviour runs; downloads and unsaved changes are not handled when the
        // task is removed.
        super.onTaskRemoved(rootIntent);
    }



    /* return true so that onRebind is called when clients bind again */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Handles FileDownloader broadcasts. A broadcast counts when it was started under the current
     * map's filename (currentSet) or when its key is tracked in the current map. It updates the
     * map, the pending set and the download count, and rebroadcasts the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentSet = false;

            String action = intent.getAction();

            // Filename echoed back from the download request; it says which cache map the download
            // belongs to.
            String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.AUDIO_CACHE_FILENAME");
            if ((filename != null) && filename.equals(currentFilename)) {
                currentSet = true;
            }
            if ("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Broadcasts for keys neither started under the current map nor tracked in it
                    // are ignored here, but a DOWNLOADED one is still forwarded to the updater
                    // below.
                    if (currentSet || cache.isTracked(key)) {
                        String path = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH");
                        // Marking the key pending here also covers downloads started by another
                        // instance or map, so a second download request for it returns early.
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(key);

                        Intent downloading = new Intent();
                        downloading.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI", key);
                        downloading.putExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentSet || cache.isTracked(key)) {
                        String path = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH");
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires once the file is marked cached; a cancelled PendingIntent
                        // is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException cx) {
                                }
                            }
                        }

                        // Worked out before the key leaves pendingUrls, because isPending would be
                        // false afterwards and the count would never drop.
                        boolean decrement = currentSet || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example: two downloads running give activeDownloads 2; the first
                        // completion leaves 1 and keeps the notification, and the second reaches
                        // 0, saves changes and calls stopForeground(true), which also removes the
                        // notification.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started under another map's filename must also be recorded in
                    // that map, which may not be the current one; the updater does this using the
                    // named map.
                    if (!currentSet) {
                        // let the updater know
                        String path = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) &&
                                (key != null) && (key.length() > 0) &&
                                (path != null) && (path.length() > 0))
                        {
                            // An explicit component intent, so it goes to AudioCacheUpdater
                            // whatever the action string is.
                            Intent update = new Intent("com.belvotor.laguwannaonelengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including autoplay and its PendingIntent,
                                // are copied so the updater's SAVED broadcast can carry them back.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.belvotor.laguwannaonelengkap.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.belvotor.laguwannaonelengkap.extra.KEY", key);
                            update.putExtra("com.belvotor.laguwannaonelengkap.extra.PATH", path);

                            // Runs whether or not the current map tracked the key, so both maps
                            // can end up marking it cached.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
                return;
            }

            if ("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentSet || cache.isTracked(key)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("com.belvotor.laguwannaonelengkap.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.belvotor.laguwannaonelengkap.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.TO_PATH");

                        // show only the file name part of the path
                        String displayName = "";
                        if (path != null) {
                            displayName = path;
                            // Example: "/data/x/song.mp3" has its last '/' at index 7, so the name
                            // shown is "song.mp3"; the backslash is tried only when there is no
                            // '/'.
                            int sep = displayName.lastIndexOf('/');
                            if (sep < 0) {
                                sep = displayName.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                ++sep;
                                displayName = displayName.substring(sep);
                            }
                        }

                        // Both long byte counts are narrowed to int for the progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Same id as the foreground notification, so this replaces it instead of
                        // adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentSet || cache.isTracked(key)) {
                        // The status is set whenever the key is handled, but the pending set and
                        // count change only for a download started under the current map or still
                        // pending.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        // The same release steps as for DOWNLOADED: drop the key, null an empty
                        // set, decrement, and at zero save and leave the foreground.
                        if (currentSet || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentSet || cache.isTracked(key)) {
                        // Clients get a keyed message when the downloader sent one, otherwise the
                        // bare error broadcast.
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.ERROR_MESSAGE");
                        // Only a non-empty message counts; an empty string falls back to
                        // broadcastError().
                        if ((message != null) && (message.length() > 0)) {
                            broadcastError(key, message);
                        } else {
                            broadcastError();
                        }
                        if (currentSet || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the results of AudioCacheUpdater, which records downloads for a map other than the
     * current one. A pending key is released and counted down here, much as for downloader
     * outcomes.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belvotor.laguwannaonelengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.PATH");
                    // Autoplay is handled here for downloads forwarded to the updater, using the
                    // extras copied into its request.
                    boolean autoplay = intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvotor.laguwannaonelengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key was pending; only the pending
                    // set and the count depend on it.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // A cancelled update still releases a pending key, so the foreground count can reach
            // zero.
            if ("com.belvotor.laguwannaonelengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // An updater error also releases a pending key, but sends no error broadcast.
            if ("com.belvotor.laguwannaonelengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results. Only results for the filename in savingFilename are acted
     * on, and each one clears that guard and then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguwannaonelengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
                // A result for another filename is stale or belongs to someone else, and is
                // ignored so it cannot clear the guard of the save in progress.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction("com.belvotor.laguwannaonelengkap.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);

                    // The guard is cleared before the load starts, so a save requested afterwards
                    // is not blocked.
                    savingFilename = "";

                    // if we have a pending load, let's load it now
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        // The waiting load starts only now that the saver has finished with the
                        // file, and the same happens after a cancelled or failed save.
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSaveTime alone, so the changes still count as unsaved.
            if ("com.belvotor.laguwannaonelengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    // if we have a pending load, let's load it now
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            // A failed save sends the bare error broadcast and also leaves the changes counted as
            // unsaved.
            if ("com.belvotor.laguwannaonelengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    // if we have a pending load, let's load it now
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }


    /**
     * Written with apply, which updates the preferences in memory at once and writes to disk
     * later; isNotFound reads the same key. A null or empty filename is ignored.
     */
    private static void markNotFound(Context ctx, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = ctx.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. A plain load for the current filename becomes the current
     * map; a load flagged MERGE_AND_DELETE folds another saved list into the current map and then
     * removes that list's file and registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge-and-delete acts only on a filename other than currentFilename that has
                    // a registered map; otherwise it returns without broadcasting and without
                    // touching loadingFilename.
                    if (intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache with the current one,
                        // then delete its file and forget it
                        boolean deleteFile = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                                if (cacheMap != null) {
                                    deleteFile = true;

                                    if (cacheMap != null) {
                                        // The loaded map takes over as the current map, with the
                                        // old current entries merged into it, so nothing in memory
                                        // is lost.
                                        cacheMap.deleteListener = deleteListener;
                                        cacheMap.statusListener = internalStatusListener;
                                        if ((cacheMap != cache) && (cache != null)) {
                                            cacheMap.mergeFrom(cache);
                                        }
                                        cache = cacheMap;
                                        // The merged map is registered under the current filename,
                                        // so the next save writes it there.
                                        registerCache(currentFilename, cache);
                                    }

                                    // The old list's file in the app's private files directory is
                                    // deleted off the calling thread; the result is ignored.
                                    File oldCache = getFileStreamPath(filename);
                                    final String oldPath = oldCache.getAbsolutePath();
                                    if (oldCache.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean deleted) {
                                            }
                                        }).execute(oldPath);
                                    }

                                    // Marking the old filename not found lets later isNotFound
                                    // checks skip it.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (cacheMaps != null) {
                                            // Its registry entry is removed so getCacheMap no
                                            // longer returns the merged map under the old name.
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                }
                            }
                        }
                        // Stamping the change time makes the merged content count as unsaved, so
                        // the next saveIfChanged persists it under the current filename.
                        if (deleteFile) {
                            // tell the world we changed it
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }

                    // A plain load result for any filename other than the current one is ignored.
                    if (filename.equals(currentFilename)) {
                        // If a map is registered under the filename, it is adopted and the
                        // in-memory entries merged into it. If not, selectCache calls load, which
                        // skips because loadingFilename still holds this filename until it is
                        // cleared below.
                        selectCache(filename, true); // select this cache with amend

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last; clearing it before selectCache would let that call start a
                        // second load of the same file.
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Only the load in progress can be cancelled; a cancellation for another filename is
            // ignored.
            if ("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }

            // A missing file during a merge is only recorded; a missing file during a normal load
            // is reported as an error.
            if ("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");

                // Returns before the loadingFilename check, so a merge lookup never clears the
                // guard of a normal load.
                if (intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.MERGE_AND_DELETE", false)) {
                    // mark it as not found
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // The service keeps its current map; clients just get the bare error.
                if ((filename != null) && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
                return;
            }

            // Errors during a merge are ignored; for the load in progress, clients get the bare
            // error and the loading guard is cleared.
            if ("com.belvotor.laguwannaonelengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.laguwannaonelengkap.extra.FILENAME");
                if (intent.getBooleanExtra("com.belvotor.laguwannaonelengkap.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if ((filename != null) && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

}
