/*
 * Drives AudioCacheService from the command line: each step of the steps property becomes a call
 * on the bound client or an intent sent through Host. After each step, settle runs the work and
 * report prints and clears the broadcasts that arrived, plus whether the service is in the
 * foreground. An autoplay download attaches a broadcast PendingIntent, and the registered receiver
 * prints when it fires.
 */
package com.torvalin.lagusundaoffline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts AudioCacheService as Android would, binds it and performs the steps given in the system
 * property "steps", separated by ';' (see README). Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String PLAY = "com.torvalin.lagusundaoffline.example.PLAY";
    private final Host host = new Host();
    private AudioCacheService client;

    @Test
    public void run() {
        // Registered on the app itself, not the local broadcast manager, because a PendingIntent
        // broadcast goes out as an ordinary one.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  autoplay fired: " + intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
        }, new IntentFilter(PLAY));
        System.out.println("> start");
        client = host.start();
        report();
        // An unset property yields one empty step, which is skipped, so the run just starts and
        // reports.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            // Split on runs of whitespace; the list is copied into an ArrayList so perform can
            // remove words from it.
            perform(new ArrayList<>(Arrays.asList(step.trim().split("\\s+"))));
            host.settle();
            report();
        }
    }

    private void perform(List<String> words) {
        String verb = words.remove(0);
        // Flags may appear anywhere after the verb; remove deletes the first match and tells
        // whether one was there, so "download autoplay <uri>" gives autoplay true and arg the URI.
        boolean changed = words.remove("changed");
        boolean overwrite = words.remove("overwrite");
        boolean autoplay = words.remove("autoplay");
        // The first word left after the verb and flags, or null when there is none.
        String arg = words.isEmpty() ? null : words.get(0);
        switch (verb) {
            case "select":
                client.selectCache(arg, false);
                break;
            case "load":
                host.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, arg));
                break;
            case "save":
                host.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, arg)
                        .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, changed));
                break;
            case "download":
                Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, arg)
                        .putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                if (autoplay) {
                    // Request code 0 and the same action make every autoplay share one
                    // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extra, so it carries the
                    // latest download's URI.
                    download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(host.app, 0,
                            new Intent(PLAY).putExtra(AudioCacheService.EXTRA_FROM_URI, arg),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                }
                host.send(download);
                break;
            case "delete":
                host.send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, arg));
                break;
            case "status":
                // Takes the form "status <uri> <STATUS> [index]"; an unknown status name makes
                // valueOf throw, and a non-numeric index makes parseInt throw.
                CacheItem.Status status = CacheItem.Status.valueOf(words.get(1));
                if (words.size() > 2) {
                    client.setItemStatusAt(arg, Integer.parseInt(words.get(2)), status);
                } else {
                    client.setItemStatus(arg, status);
                }
                break;
            case "item":
                CacheItem item = client.getItem(arg);
                System.out.println("  item " + arg + ": status " + item.status + ", ready " + item.ready + ", path " + item.path);
                break;
            case "merge":
                host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, arg)
                        .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
                break;
            case "stop":
                host.stop();
                break;
            default:
                System.out.println("  unknown step: " + verb);
        }
    }

    private void report() {
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder("  broadcast " + Host.lastPart(intent.getAction()));
            Bundle extras = intent.getExtras();
            // Iterates an empty list when an intent has no extras, so it prints only the action.
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                line.append(' ').append(Host.lastPart(key)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        // Clearing here means each report shows only what the last step produced.
        host.broadcasts.clear();
        System.out.println("  foreground: " + (host.inForeground() ? "yes" : "no"));
    }
}
