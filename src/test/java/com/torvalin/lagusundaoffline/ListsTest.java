/*
 * Exercises how AudioCacheService keeps named lists: saving and reloading them across service
 * instances, a name with no file, and merging an old list into the current one. It also covers a
 * download, or its failure, finishing after the current list has changed, and a load requested
 * while that list is still being saved. Each test gets a fresh Host with a started, bound service
 * as client. It uses settle to let queued starts and tasks finish before asserting on the
 * broadcast actions.
 */
package com.torvalin.lagusundaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private static final String SONG = "http://127.0.0.1/song.mp3";
    private static final String OTHER = "http://127.0.0.1/other.mp3";
    private final Host host = new Host();
    private AudioCacheService client;

    @Before
    public void start() {
        client = host.start();
    }

    /** Makes the list current with the song set as given, saved to its file. */
    private void saveList(String name, String uri, CacheItem.Status status) {
        client.selectCache(name, false);
        client.setItemStatus(uri, status);
        host.send(AudioCacheService.ACTION_SAVE_CACHE);
        // Clears the save's broadcasts so later assertions see only what the test does next.
        host.broadcasts.clear();
    }

    @Test
    public void savedListIsLoadedByNewService() {
        saveList("list", SONG, CacheItem.Status.DOWNLOADED);
        host.stop();
        // Without this the next start would reuse the destroyed service's controller.
        host.controller = null;
        client = host.start();
        // Drops the in-memory map so selecting the list must read it back from its file.
        AudioCacheService.putCacheMap("list", null);
        client.selectCache("list", false);
        host.settle();
        assertEquals("[LOADED]", host.actions().toString());
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(SONG).status);
    }

    @Test
    public void listWithoutFileKeepsEmptyMap() {
        client.selectCache("new", false);
        host.settle();
        assertEquals("[ERROR]", host.actions().toString());
        // The error still leaves the client on the map registered under the new name, not a copy.
        assertSame(client.cache, AudioCacheService.getCacheMap("new"));
    }

    @Test
    public void oldListIsMergedOnce() {
        saveList("old", SONG, CacheItem.Status.DOWNLOADED);
        client.selectCache("current", false);
        client.setItemStatus(OTHER, CacheItem.Status.QUEUED);
        host.settle();
        host.broadcasts.clear();
        Intent merge = new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old")
                .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
        // AudioCacheLoader is another service, so it is started directly and settle runs it as a
        // worker.
        host.app.startService(merge);
        host.settle();
        assertEquals("[LOADED]", host.actions().toString());
        assertTrue(client.hasItem(SONG) && client.hasItem(OTHER));
        assertSame(client.cache, AudioCacheService.getCacheMap("current"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));

        // The same request a second time is expected to produce no broadcast at all.
        saveList("old", SONG, CacheItem.Status.DOWNLOADED);
        client.selectCache("current", false);
        host.app.startService(merge);
        host.settle();
        assertEquals("[]", host.actions().toString());
    }

    @Test
    public void downloadEndingAfterSwitchUpdatesItsList() throws IOException {
        client.selectCache("first", false);
        host.settle();
        client.download("http://127.0.0.1:1/song.mp3", false, false, null);
        String path = client.getItemPath("http://127.0.0.1:1/song.mp3");
        new File(path).createNewFile(); // the downloader finds it there and reports it downloaded
        client.selectCache("second", false);
        host.settle();
        assertTrue(host.actions().contains("DOWNLOADED"));
        // Reads the first list's file straight from disk to confirm the result was saved there
        // after the switch, not into the second list.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(host.app.getFileStreamPath("first"));
        assertTrue(first.isCached("http://127.0.0.1:1/song.mp3"));
        assertEquals(path, first.getPath("http://127.0.0.1:1/song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem("http://127.0.0.1:1/song.mp3").status);
        assertFalse(host.inForeground());
    }

    @Test
    public void downloadFailingOrCancelledAfterSwitchIsReleased() {
        String failing = "http://127.0.0.1:1/failing.mp3"; // nothing listens there
        client.selectCache("first", false);
        host.settle();
        client.download(failing, false, false, null);
        client.selectCache("second", false);
        host.settle();
        assertTrue(host.actions().contains("ERROR"));
        // All three must be false: the failed download leaves nothing queued, no item and no
        // foreground state.
        assertFalse(client.isQueued(failing) || client.hasItem(failing) || host.inForeground());

        client.selectCache("first", false);
        client.download(SONG, false, false, null);
        client.selectCache("second", false);
        // Takes the pending start off the queue so it never runs, then replays its extras in a
        // cancel broadcast as if the download had been cancelled.
        Intent request = shadowOf(host.app).getNextStartedService();
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.torvalin.lagusundaoffline.FileDownloader.broadcast.CANCELLED").putExtras(request));
        host.settle();
        assertFalse(client.isQueued(SONG) || client.hasItem(SONG) || host.inForeground());
    }

    @Test
    public void loadOfListBeingSavedWaitsForTheSave() {
        client.selectCache("list", false);
        client.setItemStatus(SONG, CacheItem.Status.QUEUED);
        host.settle();
        host.broadcasts.clear();
        client.saveCache("list");
        client.loadCache("list");
        // The load is held back while the save runs, so only one start has been queued by now.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.settle();
        assertEquals("[SAVED, LOADED]", host.actions().toString());
    }
}
