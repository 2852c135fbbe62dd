/*
 * Runs AudioCacheService end to end under Robolectric. A local HTTP server on a free port serves a
 * seeded random song, an HTML page, 404 answers and a slow body, and AndroidHost starts the
 * service and its workers and records their broadcasts. Each test drives the service through
 * intents or a bound instance, waits with runUntil for a broadcast or an item state, then checks
 * files, items and broadcasts.
 */
package com.belvotor.laguwannaonelengkap;

import static com.belvotor.laguwannaonelengkap.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body of every non-HTML answer. At 200,000 bytes it crosses the 64 KiB progress step
     * three times.
     */
    private final byte[] song = new byte[200_000];
    /**
     * Holds every /slow answer after its first 1000 bytes until it is counted down. tearDown
     * counts it down so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private AndroidHost host;

    @Before
    public void setUp() throws IOException {
        // A fixed seed, so the bytes are the same on every run.
        new java.util.Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, which url then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a held /slow answer wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get a small page typed text/html; every other path gets the
            // song as audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : song;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get status 404 but still have a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow sends 1000 bytes and flushes them so the client sees them, then waits on
                // release before sending the other 199,000.
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    release.await();
                }
                out.write(body, path.startsWith("/slow") ? 1000 : 0, path.startsWith("/slow") ? body.length - 1000 : body.length);
            } catch (InterruptedException e) {
                // Wrapped as an IOException, the checked exception the handler may throw.
                throw new IOException(e);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // Released first so that a held /slow handler can finish before the server stops.
        release.countDown();
        host.close();
        server.stop(0);
    }

    /**
     * The key is the song's URL, which the service uses as its cache key.
     */
    private Intent download(String key) {
        return host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key);
    }

    /**
     * Reads a string extra from the first recorded broadcast with that name, and throws if there
     * is none.
     */
    private String extra(String broadcast, String name) {
        return host.broadcasts(broadcast).get(0).getStringExtra(EXTRA + name);
    }

    /**
     * Counts the sends of the "play" PendingIntent, which Robolectric records among the app's
     * broadcasts.
     */
    private long played() {
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count();
    }

    /**
     * Marks the key cached first, then writes the song at its path, creating the folder, which may
     * not exist yet.
     */
    private File cachedFile(AudioCacheService service, String key) throws IOException {
        service.setCached(key, true);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        return file;
    }

    @Test
    public void downloadIntentsCacheSongsAndSaveTheIndex() throws IOException {
        AudioCacheService service = host.bind();
        service.selectCache("songs.json", false);
        List<String> shown = new ArrayList<>();
        // The recorder does not listen for FileDownloader's PROGRESS, so this receiver does. It
        // reads the download notification's text each time a PROGRESS arrives.
        IntentFilter progress = new IntentFilter("com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification)
                        .extras.getString(NotificationCompat.EXTRA_TEXT));
            }
        }, progress);
        // A "play" broadcast that played() counts whenever it is sent.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String[] keys = {url + "songs/one.mp3", url + "songs/two.mp3"};
        for (String key : keys) {
            // Both requests are in before any work runs, and runUntil then starts the workers in
            // turn.
            host.start(download(key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        }
        // Waits for the index save that the test expects once both downloads are done.
        host.runUntil(() -> !host.broadcasts("SAVED").isEmpty());

        for (String key : keys) {
            assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
            assertTrue(service.isCached(key));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).getStatus());
        }
        assertEquals(2, host.broadcasts("DOWNLOADING").size());
        assertEquals(2, host.broadcasts("DOWNLOADED").size());
        assertFalse(host.broadcasts("STATUS_CHANGE").isEmpty());
        // The notification text shows the file name, not the URL.
        assertTrue(shown.contains("one.mp3"));
        // Each download with AUTOPLAY sent the play intent once.
        assertEquals(2, played());
        assertTrue(host.app.getFileStreamPath("songs.json").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aKeyIsDownloadedOnceAndNotAgainWhenCachedOrOffline() {
        AudioCacheService service = host.bind();
        String key = url + "songs/three.mp3";
        assertTrue(service.download(key));
        // A second request for a key that is already queued starts no second worker, as the count
        // of one started service checks.
        assertTrue(service.download(key));
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.runUntil(() -> service.isCached(key));

        // Asked again once the key is cached, the service answers ALREADY_IN_CACHE without
        // downloading, leaves the item READY and never goes to the foreground.
        assertTrue(service.download(key));
        host.runUntil(() -> !host.broadcasts("ALREADY_IN_CACHE").isEmpty());
        assertEquals(key, extra("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getItem(key).getStatus());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With no active network, NetworkStatus.isConnected is false, so download refuses and does
        // not even start tracking the key.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "songs/four.mp3"));
        assertFalse(service.isTracked(url + "songs/four.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswersAndHttpErrorsEndInErrorWithNoFile() {
        AudioCacheService service = host.bind();
        // One answer is refused for its HTML type and the other for its 404 status.
        String[] keys = {url + "songs/page.html", url + "missing/five.mp3"};
        for (String key : keys) {
            host.start(download(key));
        }
        // FileDownloader handles the two requests in order, so the HTML error is recorded first.
        host.runUntil(() -> host.broadcasts("ERROR").size() == 2);
        for (String key : keys) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).getStatus());
            assertFalse(new File(service.getFilePath(key)).exists());
            // No part file exists either, since both requests were refused before FileDownloader
            // opened one.
            assertFalse(new File(service.getItem(key).getTempPath()).exists());
        }
        assertEquals(keys[0], extra("ERROR", "FILE"));
        assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));
        assertTrue(host.broadcasts("ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void stoppingTheDownloaderCancelsItsDownload() {
        AudioCacheService service = host.bind();
        String key = url + "slow/six.mp3";
        host.start(download(key));
        // At this point the worker has the first 1000 bytes and is waiting for the rest.
        host.runUntil(() -> service.getItem(key).getStatus() == CacheItem.Status.DOWNLOADING);
        // Destroying the downloader sets stopped. Releasing the server then lets the blocked read
        // return, after which the loop sees stopped, deletes the part file and reports CANCELLED.
        host.stop(FileDownloader.class);
        release.countDown();
        host.runUntil(() -> service.getItem(key).getStatus() == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(new File(service.getItem(key).getTempPath()).exists());
    }

    @Test
    public void deleteIntentRemovesACachedSong() throws IOException {
        AudioCacheService service = host.bind();
        String key = url + "songs/seven.mp3";
        File file = cachedFile(service, key);
        // DELETE arrives as an intent here, not through the bound delete.
        host.start(host.action("DELETE").putExtra(EXTRA + "FROM_URI", key));
        host.runUntil(() -> !host.broadcasts("DELETED").isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).getStatus());
        assertEquals(key, extra("DELETED", "FROM_URI"));
        assertEquals(file.getPath(), extra("DELETED", "TO_PATH"));
    }

    @Test
    public void deleteReportsAFileThatCannotGoAndForgetsOneAlreadyGone() {
        AudioCacheService service = host.bind();
        String stuck = url + "songs/eight.mp3";
        service.setCached(stuck, true);
        String path = service.getFilePath(stuck);
        // A directory with a child at the song's path can't be deleted and still exists, so the
        // delete counts as failed.
        assertTrue(new File(path, "inside").mkdirs());
        assertTrue(service.delete(stuck));
        host.runUntil(() -> !host.broadcasts("ERROR").isEmpty());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path), extra("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isCached(stuck));

        String gone = url + "songs/nine.mp3";
        // Cached, but with no file at its path.
        service.setCached(gone, true);
        assertTrue(service.delete(gone));
        // With no file to remove, the key is uncached at once and no DELETED broadcast follows.
        assertFalse(service.isCached(gone));
        assertTrue(host.broadcasts("DELETED").isEmpty());
    }

    @Test
    public void saveCacheIntentWritesTheIndexAndOnlyIfChangedWhenAsked() throws Exception {
        AudioCacheService service = host.bind();
        String key = url + "songs/ten.mp3";
        // Setting a status first makes the key tracked.
        service.setStatus(key, CacheItem.Status.DOWNLOADED);
        service.setCached(key, true);
        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
        host.runUntil(() -> !host.broadcasts("SAVED").isEmpty());
        assertEquals("saved.json", extra("SAVED", "FILENAME"));
        // Reading the file back checks the saver's format against the loader's.
        assertTrue(AudioCacheLoader.read(host.app, "saved.json").isCached(key));

        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // runUntil took the saver's start request off Robolectric's list, so an empty list shows
        // that the second request, with nothing changed, started no worker.
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
    }

    @Test
    public void selectCacheLoadsASavedIndex() {
        AudioCacheService service = host.bind();
        String[] keys = {url + "songs/eleven.mp3", url + "songs/twelve.mp3"};
        for (String key : keys) {
            service.setStatus(key, CacheItem.Status.DOWNLOADED);
            service.setCached(key, true);
        }
        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "index.json"));
        host.runUntil(() -> !host.broadcasts("SAVED").isEmpty());
        // Registers null under index.json so the items checked below must come from the saved
        // file.
        AudioCacheService.registerCache("index.json", null);

        service.selectCache("index.json", true);
        host.runUntil(() -> !host.broadcasts("LOADED").isEmpty());
        for (String key : keys) {
            assertTrue(service.isCached(key));
        }

        // A missing index is expected to end in an AudioCache ERROR broadcast.
        service.selectCache("missing.json", true);
        host.runUntil(() -> !host.broadcasts("ERROR").isEmpty());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldIndexIntoTheCurrentOne() {
        AudioCacheService service = host.bind();
        String old = url + "old/thirteen.mp3";
        String current = url + "songs/fourteen.mp3";
        service.setStatus(old, CacheItem.Status.DOWNLOADED);
        service.setCached(old, true);
        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "old.json"));
        host.runUntil(() -> !host.broadcasts("SAVED").isEmpty());
        // old is already in old.json, and the current index now switches to current.json.
        service.selectCache("current.json", false);
        service.setStatus(current, CacheItem.Status.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE. The test expects old.json to be
        // folded into the current index and the file to be deleted.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> !host.broadcasts("LOADED").isEmpty() && !host.app.getFileStreamPath("old.json").exists());
        assertEquals("old.json", extra("LOADED", "FILENAME"));
        assertTrue(service.isCached(old));
        assertTrue(service.isTracked(current));
        assertTrue(AudioCacheService.isNotFound(host.app, "old.json"));

        // A missing file with MERGE_AND_DELETE gives the loader's FILE_NOT_FOUND, and no second
        // LOADED follows.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "gone.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> AudioCacheService.isNotFound(host.app, "gone.json"));
        assertEquals(1, host.broadcasts("LOADED").size());
    }

    @Test
    public void aDownloadForAnIndexNoLongerCurrentUpdatesThatIndexFile() throws Exception {
        AudioCacheService service = host.bind();
        String key = url + "songs/fifteen.mp3";
        service.selectCache("a.json", false);
        // Starts the download while a.json is current, then switches to b.json before the worker
        // runs.
        service.download(key, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        service.selectCache("b.json", false);
        host.runUntil(() -> !host.broadcasts("DOWNLOADED").isEmpty());

        assertEquals(key, extra("DOWNLOADED", "FROM_URI"));
        assertEquals(1, played());
        // The download is recorded in a.json, the index it began under, while b.json's map never
        // tracks the key.
        AudioCacheMap a = AudioCacheLoader.read(host.app, "a.json");
        assertTrue(a.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItem(key).getStatus());
        assertFalse(service.isTracked(key));
    }

    @Test
    public void aBoundClientSetsAndReadsItems() {
        CacheController controller = host.bind();
        List<String> heard = new ArrayList<>();
        controller.setStatusListener((key, status) -> heard.add(key + " " + status));
        String key = url + "songs/sixteen.mp3";
        assertFalse(controller.isTracked(key));
        controller.setStatus(key, CacheItem.Status.DOWNLOADING);
        // Progress alone changes no status, so the listener hears only two changes.
        controller.setProgress(key, 40);
        assertEquals(40, controller.getItem(key).getProgress());
        controller.setProgress(key, 100, CacheItem.Status.DOWNLOADED);
        controller.setCached(key, true);
        // LocalBroadcastManager delivers on the main looper, which runUntil lets run.
        host.runUntil(() -> host.broadcasts("STATUS_CHANGE").size() == 2);

        assertEquals(List.of(key + " DOWNLOADING", key + " DOWNLOADED"), heard);
        assertEquals(key, host.broadcasts("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", host.broadcasts("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "STATUS"));
        CacheItem item = controller.getItem(key);
        assertEquals(100, item.getProgress());
        assertTrue(item.isCached() && controller.isCached(key) && controller.isTracked(key));
        assertEquals("sixteen.mp3", controller.getFileName(key));
        assertEquals(new File(controller.getCacheDirectory(), "sixteen.mp3").getPath(), controller.getFilePath(key));
    }

    @Test
    public void aFullIndexDropsTheLeastRecentlyUsedSongAndItsFile() throws IOException {
        AudioCacheService service = host.bind();
        String oldest = url + "old/seventeen.mp3";
        // oldest is used first and so is evicted first.
        File file = cachedFile(service, oldest);
        String stuck = url + "old/eighteen.mp3";
        // stuck is cached with a non-empty directory at its path, so deleting its file will fail.
        service.setCached(stuck, true);
        assertTrue(new File(service.getFilePath(stuck), "inside").mkdirs());
        // With N as the cache size, the first N-2 new keys fill the map to N items. New key N-2
        // then evicts oldest, and new key N-1 evicts stuck.
        for (int i = 0; i < AudioCacheService.cacheSize(); i++) {
            service.setStatus(url + "new/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        // oldest's file goes with a DELETED broadcast, and stuck's failed delete brings an ERROR.
        host.runUntil(() -> !host.broadcasts("DELETED").isEmpty() && !host.broadcasts("ERROR").isEmpty());

        assertFalse(service.isTracked(oldest));
        assertFalse(file.exists());
        assertEquals(oldest, extra("DELETED", "FROM_URI"));
        assertEquals(stuck, extra("ERROR", "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, service.getFilePath(stuck)),
                extra("ERROR", "ERROR_MESSAGE"));
    }
}
