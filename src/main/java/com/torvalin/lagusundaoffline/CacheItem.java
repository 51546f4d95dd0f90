/*
 * Holds one song's cache state as plain mutable fields that AudioCacheMap sets, saves and
 * restores.
 */
package com.torvalin.lagusundaoffline;

/**
 * One song of a list's cache map: where its file is, how far it got and whether it can be played.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty path means there is no file, and the map skips deletion for it.
     */
    public String path = "";
    public Status status = Status.READY;
    public boolean ready;
    public int progress;
    /** The position given with setStatusAt, -1 when none was given. */
    public int index = -1;

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
