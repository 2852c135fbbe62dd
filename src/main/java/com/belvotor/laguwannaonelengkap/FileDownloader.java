/*
 * Fetches one URL per request over HttpURLConnection and reports each stage with a broadcast:
 * DOWNLOADING first, PROGRESS while bytes arrive, and then one of DOWNLOADED, ERROR or CANCELLED.
 * It refuses error status codes and listed content types before writing anything. The final file
 * appears only through the move, so a partial download never sits at TO_PATH.
 */
package com.belvotor.laguwannaonelengkap;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread, one request after another, and stops itself
 * when none is left. It writes into the temp file beside TO_PATH and moves it there when complete.
 * Every broadcast carries all of the request's extras.
 */
public class FileDownloader extends WorkerService {

    private static final String EXTRA = "com.belvotor.laguwannaonelengkap.extra.";
    private static final String BROADCAST = "com.belvotor.laguwannaonelengkap.FileDownloader.broadcast.";
    /**
     * PROGRESS goes out each time this many more bytes have arrived, and once at the end.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File temp = new File(to.getPath() + AudioCacheMap.TEMP_SUFFIX);
        // Sent even when the download is then skipped, so every request announces itself first.
        broadcast(request, "DOWNLOADING");
        // An existing file with no OVERWRITE ends the request as DOWNLOADED, and no connection is
        // made.
        if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. A code of 400 or more gives a message such as
            // "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // stopped is checked before each read, so a read that is already waiting for data
                // finishes first.
                while (!stopped && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Each report needs 64 KiB more than the last one, whatever the read sizes. A
                    // 200,000-byte body gives at most three reports here and one more after the
                    // loop.
                    if (bytes - reported >= PROGRESS_STEP) {
                        broadcastProgress(request, bytes, total);
                        reported = bytes;
                    }
                }
            }
            if (stopped) {
                temp.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // Sent even if the loop has just reported, so the last PROGRESS always holds the full
            // count.
            broadcastProgress(request, bytes, total);
            // REPLACE_EXISTING lets an OVERWRITE request replace an earlier file.
            Files.move(temp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            // Also reached for a malformed URL, which throws MalformedURLException. The message is
            // the exception's toString.
            temp.delete();
            broadcastError(request, e.toString());
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent progress = reply(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(progress);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = reply(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void broadcast(Intent request, String result) {
        send(reply(request, result));
    }

    private static Intent reply(Intent request, String result) {
        Intent reply = new Intent(BROADCAST + result);
        reply.putExtras(request);
        return reply;
    }
}
