/*
 * Callback the cache map invokes after each status change.
 */
package com.torvalin.lagusundaoffline;

/**
 * Told of each status change of a cache item, with the item's URI.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
