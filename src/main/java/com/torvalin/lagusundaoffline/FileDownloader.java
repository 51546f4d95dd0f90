/*
 * Handles download requests one at a time on the IntentService worker thread. A request ends early
 * as DOWNLOADED when the target exists and overwrite is off. Otherwise it opens the connection,
 * answers ERROR for a non-2xx code or an unacceptable content type, then broadcasts DOWNLOADING,
 * PROGRESS steps and finally DOWNLOADED or CANCELLED. Every reply copies the request's extras, so
 * receivers can match it to the song.
 */
package com.torvalin.lagusundaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP(S) into EXTRA_TO_PATH off the main thread. Each step is
 * broadcast locally as FileDownloader.broadcast.* with the extras of the request.
 */
public class FileDownloader extends IntentService {
    /**
     * onDestroy sets this on the main thread and copy reads it on the worker, hence volatile; a
     * running copy stops at its next chunk.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            reply(intent, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200–299 fails. For example, 404 gives 4 and the message "HTTP 404"
            // followed by the server's reason phrase.
            if (code / 100 != 2) {
                replyError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvalin.lagusundaoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                replyError(intent, "Unacceptable content type " + contentType);
                return;
            }
            file.getParentFile().mkdirs();
            reply(intent, "DOWNLOADING");
            boolean complete = copy(connection.getInputStream(), file, connection.getContentLengthLong(), intent);
            if (complete) {
                reply(intent, "DOWNLOADED");
            } else {
                // A stopped copy leaves a partial file, which is removed before CANCELLED is sent.
                file.delete();
                reply(intent, "CANCELLED");
            }
        } catch (IOException e) {
            // A read or write failure also removes the partial file; the error message is the
            // exception's toString.
            file.delete();
            replyError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false when the downloader was stopped before the whole file was written. PROGRESS
     * is sent only when the percentage changes, the finest step the notification's bar shows.
     */
    private boolean copy(InputStream input, File file, long totalBytes, Intent request) throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // -1 never equals a real percentage, so the first chunk always reports. With 100000
            // bytes and full 8192-byte reads, the first report is 8 (8192*100/100000 in integer
            // division) and the next is 16.
            long percent = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The flag is checked after a read and before the write, so a stop discards the
                // chunk just read.
                if (stopped) {
                    return false;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                // An unknown length (-1) or a zero length sends no PROGRESS at all.
                if (totalBytes > 0 && progressBytes * 100 / totalBytes != percent) {
                    percent = progressBytes * 100 / totalBytes;
                    Intent progress = new Intent(request);
                    progress.putExtra("com.torvalin.lagusundaoffline.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.torvalin.lagusundaoffline.extra.TOTAL_BYTES", totalBytes);
                    reply(progress, "PROGRESS");
                }
            }
            // This catches a stop that arrived after the last read, when the loop ended without
            // checking the flag.
            return !stopped;
        }
    }

    private void replyError(Intent request, String message) {
        Intent error = new Intent(request);
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        reply(error, "ERROR");
    }

    private void reply(Intent request, String what) {
        Intent reply = new Intent("com.torvalin.lagusundaoffline.FileDownloader.broadcast." + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
