/*
 * Keeps one list's songs in an access-ordered LinkedHashMap, so every get or put moves an item to
 * the newest end. When a put pushes the count past the limit, the eldest entry is removed, its
 * file is deleted and deleteCallback hears the outcome. Setters create an item on first use, and
 * only status changes reach statusCallback. read and write turn the map into tab-separated lines
 * and back; the services call them from their worker threads, so the item methods lock the map.
 */
package com.torvalin.lagusundaoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A list's cache map: song URI to CacheItem. It holds at most its size in items; the least
 * recently used one is dropped past that, and its file deleted. Its file holds a line an item:
 * URI, path, status and ready flag, separated by tabs.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onCacheDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * With a limit of zero, each new entry is evicted by its own put, so this map never holds
     * anything. Setters change a detached item, and lookups return empty ones.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public StatusListener statusCallback;
    public CacheDeleteListener deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, CacheDeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true flag orders entries by access, not insertion, and removeEldestEntry runs after
        // each put. Example with size 2 holding a then b: adding c drops a, unless a was read
        // since.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                // The entry is removed even when its file could not be deleted; the callback's
                // flag reports that, and a file that is already gone counts as deleted.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(String fromUri, String path) {
        if (path.isEmpty()) {
            return;
        }
        File file = new File(path);
        boolean deleted = !file.exists() || file.delete();
        if (deleteCallback != null) {
            deleteCallback.onCacheDeleted(fromUri, path, deleted);
        }
    }

    /**
     * Both get and put count as use, so setting any field makes the item the newest. Adding a new
     * item here may evict the eldest.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setStatusAt(String fromUri, int index, CacheItem.Status status) {
        item(fromUri).index = index;
        setStatus(fromUri, status);
    }

    public synchronized void setReady(String fromUri, boolean ready) {
        item(fromUri).ready = ready;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.ready;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh item that is not stored, so changes to it are lost; unlike
        // item(), this never adds an entry.
        return item != null ? item : CacheItem.emptyItem();
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A new path in getDirectory() for the URI's file, with the URI's extension; no file is made.
     */
    public String createTempPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * The other map's items are added, replacing those with the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll stores the other map's CacheItem objects themselves, so both maps then share
            // them. The inserts may also evict this map's eldest entries and delete their files.
            items.putAll(other.items);
        }
    }

    synchronized void write(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Only path, status and ready are saved, eldest first; progress and index come
                // back as defaults after a read.
                out.write(entry.getKey() + "\t" + item.path + "\t" + item.status + "\t" + item.ready + "\n");
            }
        }
    }

    synchronized void read(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an empty path still yields four
                // fields. A short line or an unknown status throws a RuntimeException, and lines
                // already read stay in the map.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.ready = Boolean.parseBoolean(fields[3]);
                items.put(fields[0], item);
            }
        }
    }
}
