/*
 * Runs real downloads against a local HttpServer, using a started service with the list "list"
 * selected first. Each test sends a request or calls the client. It then checks the saved bytes,
 * the item status, the Accept header the server saw and the broadcast actions.
 */
package com.torvalin.lagusundaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The body of every non-.html reply: 100000 bytes, compared byte for byte with the saved file.
     */
    private static final byte[] SONG = new byte[100000];
    private final Host host = new Host();
    private final List<String> accepted = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService client;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records each request's Accept header, so a test can count fetches and check the
            // header.
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths beginning with /missing get 404 whatever their extension; .html paths get an
            // HTML body typed text/html with a charset parameter.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        client = host.start();
        client.selectCache("list", false);
        host.settle();
        // Clears the broadcasts from selecting the list, so each test sees only its own.
        host.broadcasts.clear();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String uri) {
        host.send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    }

    @Test
    public void downloadsSongAndPlaysIt() throws IOException {
        String uri = uri("song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));

        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(client.getItemPath(uri))));
        // The saved path lies in the cache folder and keeps the URI's .mp3 extension.
        assertTrue(client.getItemPath(uri).startsWith(client.getCachePath()) && client.getItemPath(uri).endsWith(".mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(uri).status);
        assertTrue(client.isDownloaded(uri));
        assertEquals("[audio/*]", accepted.toString());
        assertTrue(host.actions().contains("DOWNLOADED"));
        // The autoplay PendingIntent fires its PLAY broadcast after the download.
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The service has left the foreground once the last download ended.
        assertFalse(host.inForeground());
        assertTrue("list saved when the last download ended", host.app.getFileStreamPath("list").exists());
    }

    @Test
    public void httpErrorAndHtmlReplyMarkItemError() {
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            download(uri(name));
            // missing.mp3 fails on the 404. page.html gets a 200 but an HTML type and body, and
            // also ends as ERROR.
            assertEquals(name, CacheItem.Status.ERROR, client.getItem(uri(name)).status);
            assertTrue(name, host.actions().contains("ERROR"));
            assertFalse(name, client.isDownloaded(uri(name)));
            assertFalse(name, host.inForeground());
            host.broadcasts.clear();
        }
    }

    @Test
    public void noNetworkOrNoUriStartsNothing() {
        // An empty URI is refused before anything starts.
        assertFalse(client.download("", false, false, null));
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload refuses and no service is started.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(client.startDownload(uri("song.mp3")));
        assertFalse(host.inForeground());
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
    }

    @Test
    public void songAlreadyCachedIsNotFetchedAgain() {
        download(uri("song.mp3"));
        host.broadcasts.clear();
        download(uri("song.mp3"));
        // The second request is answered from the cache with ALREADY_IN_CACHE, and the server sees
        // no second fetch.
        assertEquals("[STATUS_CHANGE, ALREADY_IN_CACHE]", host.actions().toString());
        assertEquals(1, accepted.size());
    }
}
