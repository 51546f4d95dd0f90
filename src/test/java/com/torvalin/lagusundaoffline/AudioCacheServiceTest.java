/*
 * Drives a started AudioCacheService through Host and uses the returned service as a bound client.
 * The tests check receivers, items, deletes, eviction and stopping through the broadcasts recorded
 * on host. host.settle() comes before any check that depends on work the service finishes later.
 */
package com.torvalin.lagusundaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A loopback URI that these tests use only as a key and never fetch.
     */
    private static final String SONG = "http://127.0.0.1/song.mp3";
    private final Host host = new Host();
    private AudioCacheService client;

    @Before
    public void start() {
        client = host.start();
    }

    private int receivers() {
        // mReceivers is LocalBroadcastManager's private map keyed by receiver; it is read by
        // reflection to count registrations.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
        return receivers.size() - 1; // less the host's own
    }

    private File songFile() throws IOException {
        File file = new File(client.getCachePath(), "song.mp3");
        file.getParentFile().mkdirs();
        // Asserting creation makes a leftover file fail the test instead of passing silently.
        assertTrue(file.createNewFile());
        client.cache.setPath(SONG, file.getPath());
        // Marking the item ready makes isDownloaded true, the state the delete tests start from.
        client.setItemReady(SONG, true);
        return file;
    }

    @Test
    public void startCreatesChannelAndReceiversAndKeepsRunning() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID));
        // Four receivers are expected once the service has started.
        assertEquals(4, receivers());
        assertFalse(shadowOf(host.service()).isStoppedBySelf());
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        final List<String> heard = new ArrayList<>();
        client.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));
        client.setItemStatusAt(SONG, 3, CacheItem.Status.QUEUED);
        client.setItemProgress(SONG, 40);
        client.setItemReady(SONG, true);
        client.cache.setPath(SONG, "/music/song.mp3");
        host.settle();

        CacheItem item = client.getItem(SONG);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(3, item.index);
        assertEquals(40, item.progress);
        assertTrue(client.hasItem(SONG) && client.isDownloaded(SONG));
        assertEquals("/music/song.mp3", client.getItemPath(SONG));
        assertEquals("song.mp3", client.getItemFile(SONG));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), client.getCachePath());
        // The listener hears only the setItemStatusAt call; progress, ready and path changes
        // notify nobody.
        assertEquals("[" + SONG + " QUEUED]", heard.toString());
        assertEquals("[STATUS_CHANGE]", host.actions().toString());
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertFalse(client.hasItem("http://127.0.0.1/other.mp3"));
        // An unknown URI yields an empty item with the default empty path, not null.
        assertEquals("", client.getItem("http://127.0.0.1/other.mp3").path);
    }

    @Test
    public void deleteRemovesFileInBackground() throws IOException {
        File file = songFile();
        host.send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, SONG));
        assertFalse(file.exists());
        assertFalse(client.isDownloaded(SONG));
        // The status change is broadcast before DELETED.
        assertEquals("[STATUS_CHANGE, DELETED]", host.actions().toString());
    }

    @Test
    public void deleteEndingAfterStopIsStillReported() throws IOException {
        File file = songFile();
        assertTrue(client.delete(SONG));
        // Stopping right after delete returns still lets the background deletion finish and
        // report.
        host.stop();
        assertFalse(file.exists());
        assertTrue(host.actions().contains("DELETED"));
    }

    @Test
    public void deleteBranches() throws IOException {
        // Three cases: an uncached URI is refused, a missing file still counts as deleted, and an
        // undeletable file gives ERROR and leaves the item downloaded.
        assertFalse("not cached", client.delete("http://127.0.0.1/other.mp3"));

        songFile().delete();
        assertTrue("file already gone", client.delete(SONG));
        assertFalse(client.isDownloaded(SONG));

        client.cache.setPath(SONG, "/proc/version");
        client.setItemReady(SONG, true);
        host.settle();
        // Clears earlier broadcasts so only the failed delete's reply is checked.
        host.broadcasts.clear();
        assertTrue(client.delete(SONG));
        host.settle();
        assertEquals("[ERROR]", host.actions().toString());
        assertEquals("Unable to delete file /proc/version", host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(client.isDownloaded(SONG));
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedAndDeletesItsFile() throws IOException {
        File file = songFile();
        // songFile's item is the eldest. Adding the default size in new items brings the count to
        // size plus one, so only that item is evicted. The new items have empty paths, so exactly
        // one DELETED arrives.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            client.setItemReady("http://127.0.0.1/" + i + ".mp3", true);
        }
        host.settle();
        assertFalse(file.exists());
        assertFalse(client.hasItem(SONG));
        assertEquals("[DELETED]", host.actions().toString());
        assertEquals(SONG, host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void stopUnregistersSavesChangedListAndAnswersNeutral() {
        client.selectCache("list", false);
        host.settle();
        client.setItemStatus(SONG, CacheItem.Status.READY);
        host.stop();
        assertEquals(0, receivers());
        assertTrue(host.app.getFileStreamPath("list").exists());
        // READY is also the default status, so this holds either way; hasItem shows the item is
        // gone.
        assertEquals(CacheItem.Status.READY, client.getItem(SONG).status);
        assertFalse(client.hasItem(SONG));
        // After stopping, the service answers with an empty cache path.
        assertEquals("", client.getCachePath());
    }
}
