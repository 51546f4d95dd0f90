/*
 * Saves a list's map from a worker thread while showing a foreground notification. onCreate enters
 * the foreground before any request is handled. Each request then looks up the map the service
 * holds for its file name and writes it to the app's private file of that name.
 */
package com.torvalin.lagusundaoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap(EXTRA_FILENAME) holds to that list's file,
 * in the foreground, and replies AudioCacheSaver.broadcast.SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The updater uses the same id through enterForeground, so both services share one
     * notification slot.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go into the foreground.
     */
    static void enterForeground(Service service) {
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result stays ERROR when the service holds no map for the name or when the write
        // fails; the reply carries the file name either way.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // replied as ERROR
            }
        }
        Intent reply = new Intent("com.torvalin.lagusundaoffline.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
