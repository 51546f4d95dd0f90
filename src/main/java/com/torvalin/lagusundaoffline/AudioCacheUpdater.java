/*
 * Records a finished download in a list's file while in the foreground. It uses the map the
 * service holds for that file; otherwise it builds one from the file, or an empty one when no file
 * exists. It then marks the key as downloaded and writes the whole map back.
 */
package com.torvalin.lagusundaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a song as downloaded in a list that is no longer current, in memory or in
 * its file, writes that list's file and replies AudioCacheUpdater.broadcast.SAVED (or ERROR) with
 * the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.KEY");
        Intent reply = new Intent("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            // Path and ready are set before the status, so a status listener on a held map sees
            // the finished item.
            map.setPath(key, intent.getStringExtra("com.torvalin.lagusundaoffline.extra.PATH"));
            map.setReady(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException | RuntimeException e) {
            reply.setAction("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied onto the reply, so the receiver gets the list, key
        // and path back on both SAVED and ERROR.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
