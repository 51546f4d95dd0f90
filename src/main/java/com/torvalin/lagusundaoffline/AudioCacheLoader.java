/*
 * Runs on the IntentService worker thread and handles one request at a time. It reads the list
 * file named by EXTRA_FILENAME into a new map and hands that map to AudioCacheService. It then
 * broadcasts the outcome and echoes the file name and merge flag, so the receiver can match the
 * reply to its request.
 */
package com.torvalin.lagusundaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a list's file into a new AudioCacheMap, registers it with AudioCacheService.putCacheMap
 * and replies AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR. With MERGE_AND_DELETE
 * a list already flagged as not found is not read again.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.torvalin.lagusundaoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists() || (merge && AudioCacheService.isNotFound(this, filename))) {
            result = "FILE_NOT_FOUND";
        } else {
            // No delete callback is set, so any entries dropped while reading past the default
            // size lose their files without a report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.read(file);
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
