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

    boolean delete(String filename);

    CacheItem getItem(String filename);

    boolean hasItem(String filename);

    boolean isDownloaded(String filename);

    String getItemPath(String filename);

    String getItemFile(String filename);

    String getCachePath();
}
