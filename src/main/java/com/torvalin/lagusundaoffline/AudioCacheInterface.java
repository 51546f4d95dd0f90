/*
 * Declares what a bound client can do with the audio cache, always keyed by a song's URI. It can
 * set an item's status, position, ready flag and progress. It can start a download or delete one.
 * It can read an item, its path, its file name or the cache folder.
 */
package com.torvalin.lagusundaoffline;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache (see ServiceBinder).
 */
public interface AudioCacheInterface {
    void setStatusListener(StatusListener listener);

    void setItemStatusAt(String fromUri, int index, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemReady(String fromUri, boolean ready);

    void setItemProgress(String fromUri, int progress);

    boolean startDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemFile(String fromUri);

    String getCachePath();
}
