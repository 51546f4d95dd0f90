/*
 * Checks the map's eviction order, file deletion and reports, and that a merge replaces items,
 * without a service.
 */
package com.torvalin.lagusundaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> dropped = new ArrayList<>();
    /**
     * The limit is two, and each report is recorded as "uri deleted-flag".
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, deleted) -> dropped.add(fromUri + " " + deleted));

    @Test
    public void leastRecentlyUsedGoesFirstAndItsFileWithIt() throws IOException {
        File a = File.createTempFile("song", ".mp3");
        map.setPath("a", a.getPath());
        map.setPath("b", "/proc/version");
        // Reading a here makes b the least recently used.
        map.getItem("a");
        map.setReady("c", true); // b was used least recently; it can't be deleted
        map.setReady("d", true); // a is next
        map.setReady("e", true); // c has no file: dropped unreported
        // Trace: after a and b, reading a gives order b, a. Adding c evicts b, whose file won't
        // delete. Adding d evicts a and deletes its temp file. Adding e evicts c, whose empty path
        // is skipped.
        assertEquals("[b false, a true]", dropped.toString());
        assertFalse(a.exists());
        assertTrue(map.contains("d") && map.contains("e") && !map.contains("c"));
    }

    @Test
    public void mergeReplacesItemsWithTheSameUri() {
        map.setPath("a", "/old/a.mp3");
        map.setPath("b", "/old/b.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/new/a.mp3");
        map.mergeFrom(other);
        assertEquals("/new/a.mp3", map.getPath("a"));
        assertEquals("/old/b.mp3", map.getPath("b"));
    }
}
