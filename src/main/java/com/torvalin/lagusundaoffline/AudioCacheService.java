/*
 * Keeps the in-memory download list for one named list file and coordinates the helper services
 * that load, save, update and download it, talking to them only through in-process broadcasts.
 * Callers start it with action intents or bind to it; download, delete and the query methods work
 * on the current AudioCacheMap. saveCache registers the map in the static cacheMaps table before
 * starting the saver, and loaded maps are looked up there by filename. Four receivers registered
 * in onCreate turn the helpers' replies into this service's own ACTION_* broadcasts and update the
 * shared state: currentFilename, the loading, saving and pending names, the change and save
 * timestamps, the queued URI set and the active download count. The service stays in the
 * foreground while counted downloads run, and when the count drops to zero it saves the current
 * list if it changed and leaves the foreground.
 */
package com.torvalin.lagusundaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes, so they read and write this instance's fields directly; they
 * exist only between onCreate and onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Handles replies from AudioCacheLoader. A reply with the merge flag folds another list's map
     * into the current one and retires that list's file; a plain reply for currentFilename makes
     * the loaded map current. Plain replies for any other file, and cancels or errors for a load
     * no longer tracked, are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The merge flag decides between two flows: true folds the named list into the
                // current one, false completes an ordinary load started by loadCache.
                boolean doMerge = intent.getBooleanExtra("com.torvalin.lagusundaoffline.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (doMerge) {
                        boolean merged = false;
                        // merge only if the loaded list is not the current list
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Reads the map registered under the loaded name in the static table;
                            // if none is registered, merged stays false, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (newCache != null) {
                                merged = true;
                                // The loaded map is about to become current, so it gets this
                                // service's callbacks; without them its status changes and
                                // deletions would not be stamped or broadcast.
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusCallback = statusCallback;
                                // Entries of the map held so far are merged into the loaded map,
                                // not the other way round, so the loaded object is the one kept.
                                // When both are the same object, or there is no current map, the
                                // merge is skipped.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                // The result is registered under currentFilename, not under the
                                // loaded name, so the next save of the current list writes the
                                // merged entries into the current file.
                                putCacheMap(currentFilename, cache);
                                //delete cache file
                                File cacheFile = getFileStreamPath(filename);
                                if (cacheFile.exists()) {
                                    // Deletion runs as a task and its result is not used; the
                                    // not-found flag below is set whether or not the delete later
                                    // succeeds.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(cacheFile.getAbsolutePath());
                                }
                                // Stores notfound_ plus the name in the AudioCacheService
                                // preferences, which isNotFound reads back as true for this name
                                // from then on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Drops only the table entry for the loaded name; the same map
                                    // object stays reachable as cache and under currentFilename.
                                    cacheMaps.remove(filename); // removes static reference
                                }
                            }
                        }
                        // Stamping lastChangeTime makes hasChangedSinceSave true, so the merged
                        // list is written by the next saveCurrentCache or onlyIfChanged save.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // selectCache merges the in-memory entries into the map registered for
                        // this name. loadingFilename is cleared only afterwards: if no map is
                        // registered, selectCache calls loadCache for the same name, which returns
                        // at once because that name still equals loadingFilename, so no second
                        // load starts.
                        selectCache(filename, true);
                        // A load parked behind a save of this file is now satisfied, so it must
                        // not be started again when that save ends.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the load in progress is forwarded; one for an older load
                // leaves loadingFilename alone.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doMerge = intent.getBooleanExtra("com.torvalin.lagusundaoffline.extra.MERGE_AND_DELETE", false);
                // A merge load that finds no file only records the name as not found, with no
                // error broadcast; markNotFound ignores a null or empty name.
                if (doMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doMerge = intent.getBooleanExtra("com.torvalin.lagusundaoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped; only the load tracked in loadingFilename
                // reports an error and is released.
                if (!doMerge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Each of the three outcomes applies only to the file in
     * savingFilename, clears it, and then starts the load that loadCache deferred while that file
     * was being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.torvalin.lagusundaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for a save that a later saveCache of another file replaced no longer
                // matches savingFilename and is ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a completed save moves lastSaveTime; after a cancel or error it stays
                    // put, so hasChangedSinceSave stays true and the next saveCurrentCache tries
                    // again.
                    lastSaveTime = saveStartTime;
                    Intent bi = new Intent();
                    bi.setAction(ACTION_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bi);
                    // savingFilename must be cleared before loadCache: loadCache defers any name
                    // equal to savingFilename, so with the old value the pending load would only
                    // be parked again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        // Cleared even if loadCache returned early because the same file was
                        // already loading.
                        pendingFilename = "";
                    }
                }
            } else if ("com.torvalin.lagusundaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is announced with the same CANCELLED broadcast as a
                    // cancelled load, told apart only by its filename extra.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.torvalin.lagusundaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // This error broadcast carries no filename; EXTRA_FILE is set to an empty
                    // string.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
         }   
      } // end receiver class AudioCacheSaverReceiver

      /**
       * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
       * finished download in a list that is not current. The KEY extra carries the source URI and
       * PATH the downloaded file; a reply for a URI still queued here also releases its queue slot
       * and download count.
       */
      public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if ("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.KEY");
                  // A missing or empty key ends handling before autoplay, counting or
                  // broadcasting.
                  if (fromUri == null || fromUri.length() <= 0) return;
                  //handle autoplay
                  if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                      if (autoplayIntent != null) {
                          try {
                              autoplayIntent.send();
                          }
                          catch (PendingIntent.CanceledException e) {  }
                      }
                  }
                  // A URI not in downloadingSet is not counted here now, so only the DOWNLOADED
                  // broadcast goes out and activeDownloads is left as is.
                  if (!isQueued(fromUri)) {
                      String toPath = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.PATH");
                      broadcastDownloaded(fromUri, toPath);
                      return;
                  }
                  //handle download completed
                  if (downloadingSet != null) {
                      downloadingSet.remove(fromUri);
                      // The set is nulled once empty; isQueued and addDownloading both accept
                      // null.
                      if (downloadingSet.isEmpty()) {
                          downloadingSet = null;
                      }
                  }
                  String toPath = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.PATH");
                  broadcastDownloaded(fromUri, toPath);
                  // activeDownloads is clamped at zero. When it reaches zero the current list is
                  // saved if changed, and stopForeground(true) removes the download notification.
                  // Example: with two counted downloads, one ending here takes the count from 2 to
                  // 1 and the service stays in the foreground.
                  activeDownloads -= 1;
                  if (activeDownloads <= 0) {
                      activeDownloads = 0;
                      saveCurrentCache();
                      stopForeground(true);
                  }
              } else if ("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                  String fromUri = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.KEY");
                  if (fromUri == null || fromUri.length() <= 0) return;
                  // A cancelled or failed update sends nothing to clients; it only releases the
                  // queue slot and the count if the URI is still queued.
                  if (isQueued(fromUri)) {
                      if (downloadingSet != null) {
                          downloadingSet.remove(fromUri);
                          if (downloadingSet.isEmpty()) {
                              downloadingSet = null;
                          }
                      }
                      activeDownloads -= 1;
                      if (activeDownloads <= 0) {
                          activeDownloads = 0;
                          saveCurrentCache();
                          stopForeground(true);
                      }
                  }
              } else if ("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                  String fromUri = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.KEY");
                  if (fromUri == null || fromUri.length() <= 0) return;
                  if (isQueued(fromUri)) {
                      if (downloadingSet != null) {
                          downloadingSet.remove(fromUri);
                          if (downloadingSet.isEmpty()) {
                              downloadingSet = null;
                          }
                      }
                      activeDownloads -= 1;
                      if (activeDownloads <= 0) {
                          activeDownloads = 0;
                          saveCurrentCache();
                          stopForeground(true);
                      }
                  }
            }
         }
    } // end class AudioCacheUpdaterReceiver

    /**
     * Handles broadcasts from FileDownloader. Each carries the list filename that was current when
     * download() started it; a broadcast is handled when that list is still current or the current
     * map holds the URI, and cancel and error also accept a URI that is only queued.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            // check whether the broadcast belongs to the current cache list
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.torvalin.lagusundaoffline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while list a was current, and list b is current now; a
            // differs from b, so isCurrentList is false and the broadcast is handled only if b's
            // map holds the URI. A missing filename extra also gives false.
            boolean isCurrentList = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.torvalin.lagusundaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentList && !cache.contains(fromUri)) {
                        // not for this cache
                    } else {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The URI is added to downloadingSet here too; for downloads started by
                        // download() it is already there, and the set keeps one entry per URI.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addDownloading(fromUri);
                        Intent bi = new Intent();
                        bi.setAction(ACTION_DOWNLOADING);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_FROM_URI, fromUri);
                        bi.putExtra(EXTRA_TO_PATH, toPath);
                        // Forwarded as this service's own DOWNLOADING broadcast with the same URI
                        // and target path.
                        broadcastManager.sendBroadcast(bi);
                    }
                }
            }
            if ("com.torvalin.lagusundaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentList && !cache.contains(fromUri)) {
                        // not for this cache
                    } else {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setReady(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires here only when this block handles the broadcast; for
                        // other lists the flag travels on to the updater below.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {  }
                            }
                        }
                        // counted must be read before the URI leaves downloadingSet, since
                        // isQueued is false afterwards. A download tagged with the current list
                        // counts even if it is no longer queued.
                        boolean counted = isCurrentList || isQueued(fromUri);
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Reaching zero saves the current list, which now holds the ready state
                        // set above, and leaves the foreground.
                        if (counted) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged for another list is handed to AudioCacheUpdater so that
                    // list's file records it, even when the block above also updated the current
                    // map.
                    if (!isCurrentList) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater needs the list name, the URI and the path; if any is missing
                        // or empty nothing is started.
                        if (audioCacheFilename == null || audioCacheFilename.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty()) {
                            // something wrong
                        } else {
                            final Intent serviceIntent = new Intent("com.torvalin.lagusundaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied, including the autoplay flag and
                                // intent, so the updater's SAVED reply can still trigger autoplay,
                                // unless it fired above for the current list. The three extras
                                // below are then set again with the values checked above.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // Here the list is not current, so the block above ran, and autoplay
                            // may have fired, exactly when the current map holds the URI; clearing
                            // the flag in that case keeps autoplay from firing twice.
                            if (cache.contains(fromUri)) {
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            }
                            serviceIntent.putExtra("com.torvalin.lagusundaoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.torvalin.lagusundaoffline.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.torvalin.lagusundaoffline.extra.PATH", toPath);

                            // Started as a foreground service; its SAVED, CANCELLED or ERROR reply
                            // reaches AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }


                }
            } else if ("com.torvalin.lagusundaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentList && !cache.contains(fromUri)) {
                        // not for this cache
                    } else {
                        // Missing byte counts default to 0; a maximum of 0 with a determinate bar
                        // removes the progress bar from the notification.
                        long progressBytes = intent.getLongExtra("com.torvalin.lagusundaoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.torvalin.lagusundaoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the last path segment. Example: /x/audio/track.mp3 gives
                        // track.mp3; a backslash is used only if there is no slash, and a path
                        // with neither is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int i = filename.lastIndexOf('/');
                            if (i < 0) {
                                i = filename.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = filename.substring(i + 1);
                            }
                        }
                        // The shared builder is updated and posted under the same id as the
                        // foreground notification, so it replaces that notification instead of
                        // adding one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.torvalin.lagusundaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Unlike DOWNLOADING and DOWNLOADED, a cancel is also handled for a URI that
                    // is only queued here, so its slot and count are released after a list switch.
                    if (!isCurrentList && !cache.contains(fromUri) && !isQueued(fromUri)) {
                        // not for this cache
                    } else {
                        // A URI queued here for another list is released below, but only a list
                        // that holds it gets the status.
                        if (isCurrentList || cache.contains(fromUri)) {
                            cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        }

                        // The set entry and the count are released only when counted; a broadcast
                        // handled only because the current map holds the URI changes its status
                        // and nothing else.
                        boolean counted = isCurrentList || isQueued(fromUri);
                        if (counted) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(fromUri);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.torvalin.lagusundaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentList && !cache.contains(fromUri) && !isQueued(fromUri)) {
                        // not for this cache
                    } else {
                        if (isCurrentList || cache.contains(fromUri)) {
                            cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        }
                        // A non-empty message from the downloader is forwarded with the URI;
                        // otherwise the generic error with an empty file extra goes out.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean counted = isCurrentList || isQueued(fromUri);
                        if (counted) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(fromUri);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
         }
      } //end receiver class FileDownloaderReceiver

    /**
     * Name of the list file the current map belongs to; empty means no list has been selected.
     * Downloads are tagged with it, and the receivers compare incoming names against it.
     */
    String currentFilename = "";
    /**
     * A load requested while the same file was being saved; AudioCacheSaverReceiver starts it once
     * that save ends and then clears it.
     */
    private String pendingFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in progress, set by loadCache and cleared when the loader replies for it.
     * It is null until onCreate sets it to empty; equals against null is false, so both behave
     * alike in the checks.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress; a second save of the same name is refused, and loads of it are
     * deferred until it is cleared.
     */
    private String savingFilename;
    /**
     * lastChangeTime is stamped by every status callback and by completed loads and merges,
     * saveStartTime by saveCache; all three hold System.currentTimeMillis values.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Downloads counted toward the foreground notification: raised once per download() that starts
     * the downloader, lowered once per counted completion, cancel or error, and clamped at zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs queued or in flight, used by isQueued to tell counted downloads from others; null
     * instead of empty.
     */
    private Set<String> downloadingSet;
    private NotificationManager notificationManager;

    /**
     * Optional listener set through setStatusListener; it receives each status change after the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;

    /**
     * Handed to each map that becomes current; a deleted file is reported as DELETED and a failed
     * delete as an error message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance, before onCreate, without a status callback; onCreate attaches one
     * and replaces the map if it is null or AudioCacheMap.EMPTY_CACHE.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to the current map. Each change stamps lastChangeTime, which marks the list
     * unsaved, then broadcasts the status name and URI and passes the change on to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, final CacheItem.Status status) {
              lastChangeTime = System.currentTimeMillis();
              // broadcast message of status change
              Intent bi = new Intent();
              bi.setAction(ACTION_STATUS_CHANGE);
              bi.addCategory(Intent.CATEGORY_DEFAULT);
              bi.putExtra(EXTRA_STATUS, status.name());
              bi.putExtra(EXTRA_FILE, fromUri);
              broadcastManager.sendBroadcast(bi);
              if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
              }
        }
    };

                
    /**
     * Obtained in onCreate; every receiver and broadcast here goes through it, so all these
     * messages stay inside this app process.
     */
    LocalBroadcastManager broadcastManager;

    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Process-wide table of maps by list filename, shared by all instances and reachable from
     * other classes through putCacheMap and getCacheMap. It is created on the first put;
     * ConcurrentHashMap accepts no null values, which is why a null map is turned into a remove.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored, so nothing is ever stored under it.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before the first put, or when nothing is registered
        // under the name.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        else {
            return cacheMaps.get(filename);
        }
    }

    static boolean isNotFound(Context context, String filename) {
        // Reads the flag markNotFound writes, under the same preferences file and key prefix; an
        // empty name is never marked, so it returns false at once.
        if (filename.length() <= 0) return false;
        boolean notFound = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            final String NOT_FOUND = "notfound_";
            notFound = prefs.getBoolean(NOT_FOUND + filename, false);
        }
        return notFound;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String NOT_FOUND = "notfound_";
                editor.putBoolean(NOT_FOUND + filename, true);
                // apply() updates the preferences in memory at once and writes them to disk in the
                // background.
                editor.apply();
            }
        }
    }
 

    @Override
    public void onCreate() {
      // Runs once per instance. broadcastManager is set first because every registration below
      // uses it; each receiver is registered only if its field is null, and onDestroy nulls the
      // fields as it unregisters them.
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
      NetworkUtil.init(getApplicationContext());
      notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, notifications need a channel; the builder uses
        // NOTIFICATION_CHANNEL_ID, so the channel is created here at low importance, with no
        // badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel
                    = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusCallback = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.lagusundaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvalin.lagusundaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvalin.lagusundaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torvalin.lagusundaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvalin.lagusundaoffline.FileDownloader.broadcast.ERROR");
            // A filter that lists CATEGORY_DEFAULT matches broadcasts carrying no category as well
            // as those carrying CATEGORY_DEFAULT, such as the ones this service sends.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.lagusundaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvalin.lagusundaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvalin.lagusundaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
				// The saving and loading names are set to empty as their receivers come up, so no
				// earlier name blocks the first save or load.
				savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvalin.lagusundaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torvalin.lagusundaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only start the service; save and load fall
        // back to currentFilename when no filename is given. START_NOT_STICKY means the system
        // does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
               filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged, a save happens only if a status changed after the last completed
            // save began.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                        intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                        intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance handles no reply from that
        // save; afterwards the callbacks are detached from the map and cache is nulled, which the
        // interface methods treat as having no list.
        if (downloaderReceiver != null) {
          broadcastManager.unregisterReceiver(downloaderReceiver);
          downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
			savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
			loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
    }

    /**
     * Both are wall-clock millis. lastSaveTime moves only when a save completes, to the time that
     * save started, so a change made while it ran still counts as unsaved, and one within the
     * same millisecond as its start counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCurrentCache() {
        // Saves the current list to currentFilename only if a status changed after the last
        // completed save started; saveCache then also refuses an empty name or a save of that name
        // already running.
        if (hasChangedSinceSave()) {
            saveCache(currentFilename, cache);
        }
    }

    private void saveCache(String filename, AudioCacheMap map) {
        // Example: saving a while a is saving returns at once; saving b while a is saving starts b
        // and replaces savingFilename, so a's later reply no longer matches and is ignored.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename))
            return; // nothing to save or already saving this file
        Intent cacheSaveIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered in the static table under the filename, and only the name goes in
        // the intent.
        putCacheMap(filename, map);
        cacheSaveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        // Taken before the saver starts; a change made after this moment stays unsaved once SAVED
        // arrives.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, cacheSaveIntent);
    }

    void saveCache(String filename) {
        saveCache(filename, cache);
    }

    void selectCache(String filename, boolean mergeCurrent) {
        // Makes the named list current. With no registered map, a fresh empty one is registered
        // and a load is requested; with one, it gets this service's callbacks and, if mergeCurrent
        // is set, the current entries. currentFilename is set last in both cases.
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;
            putCacheMap(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (mergeCurrent && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    void loadCache(String filename) {
        // Refuses an empty name and a second load of the name already loading; a name being saved
        // is parked in pendingFilename and loaded when that save ends. The loader is started with
        // startService, not as a foreground service.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return; // already loading
        if (filename.equals(savingFilename)) {
            pendingFilename = filename; // loaded when the save ends
            return;
        }
        Intent cacheLoadIntent = new Intent(this, AudioCacheLoader.class);
        cacheLoadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(cacheLoadIntent);
        if (filename.equals(pendingFilename)) {
           pendingFilename = "";
        }
    }

    boolean isQueued(String fromUri) {
        // True only for a non-null URI in a non-null set.
        return (downloadingSet != null && fromUri != null && downloadingSet.contains(fromUri));
    }

    private void addDownloading(String fromUri) {
        // Creates the set on first use; adding a URI already present has no effect.
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(fromUri);
    }

    /**
     * The four setters forward to the current map and do nothing once cache is null after
     * onDestroy.
     */
    @Override
    public void setItemStatusAt(String fromUri, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(fromUri, index, status);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setItemReady(String fromUri, boolean ready) {
        if (cache != null) {
            cache.setReady(fromUri, ready);
        }
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is kept and reused; setContentText and setProgress change it in place, so
        // each build shows the latest values. It is ongoing, alerts only once and shows no
        // timestamp.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call raises activeDownloads by one; calling startForeground again with the same id
        // updates the single notification.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public boolean startDownload(String fromUri) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * A URI already queued returns true without a second notification or counter increment. Only
     * a call that starts the downloader increments activeDownloads through
     * showForegroundNotification.
     */
    @Override
    public boolean download(String fromUri, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true; // already queued, so just wait
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        else if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Checked after the cache lookup, so cached items are still served without a network; with
        // no network nothing is queued and false is returned.
        if (!NetworkUtil.isNetworkAvailable()) {
            return false;
        }
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
            // ensure audio directory exists
        File cacheDir = new File(cache.getDirectory());
        // mkdirs creates any missing parent folders; its result is not checked.
        cacheDir.mkdirs();
        // The entry's path is set to a temporary path before the downloader starts, and the same
        // value is sent as the target path.
        cache.setPath(fromUri, cache.createTempPath(fromUri));
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
        downloadIntent.putExtra("com.torvalin.lagusundaoffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current list; FileDownloaderReceiver compares this with
        // currentFilename when replies arrive, which decides whether they count after a list
        // switch.
        downloadIntent.putExtra("com.torvalin.lagusundaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.torvalin.lagusundaoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader receives overwrite false in every case; the overwrite argument only
        // decides whether the cache check above is skipped.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.torvalin.lagusundaoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count and notification are raised before the downloader starts, and the URI is
        // queued in the same call, so its replies can be matched by isQueued.
        showForegroundNotification(notification);
        startService(downloadIntent);
        addDownloading(fromUri);
        return true;
    }

    @Override
    public boolean delete(final String fromUri) {
        // Returns false without deleting when there is no map, no URI, no network, or the URI is
        // not cached; otherwise true, even when the path is empty and nothing is done.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            return false;
        }
        if (!cache.isCached(fromUri)) {
            return false;
        }
        final String path = cache.getPath(fromUri);
        final AudioCacheMap map = cache; // still set when the task ends after onDestroy
        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
              FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        // After a successful delete the item stays in the map, not ready, with
                        // status READY.
                        map.setReady(fromUri, false);
                        map.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, path);
                      }
                    else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                      }
                  }
              });
              task.execute(path);
          }
          else {
              // The file is already gone, so the entry is only marked not ready, with no
              // broadcast.
              cache.setReady(fromUri, false);
              cache.setStatus(fromUri, CacheItem.Status.READY);
          }
        }
        return true;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // The query methods read the current map and fall back to an empty item, false or an empty
        // string once cache is null.
        return cache != null ? cache.getItem(fromUri) : CacheItem.emptyItem();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }
        
    @Override
    public boolean isDownloaded(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public String getItemPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public String getItemFile(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public String getCachePath() {
      return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_START = "com.torvalin.lagusundaoffline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.torvalin.lagusundaoffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.torvalin.lagusundaoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.torvalin.lagusundaoffline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.torvalin.lagusundaoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.torvalin.lagusundaoffline.AudioCache.action.DELETE";
    /**
     * Extra keys shared by incoming intents and outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.torvalin.lagusundaoffline.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.torvalin.lagusundaoffline.extra.FROM_URI";
    public static final String EXTRA_STATUS = "com.torvalin.lagusundaoffline.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.torvalin.lagusundaoffline.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.torvalin.lagusundaoffline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvalin.lagusundaoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.torvalin.lagusundaoffline.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.torvalin.lagusundaoffline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.torvalin.lagusundaoffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.torvalin.lagusundaoffline.extra.AUTOPLAY_INTENT";

    /**
     * Channel created in onCreate on Android O and later and used by the download notification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Broadcasts this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT
     * added.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_SAVED = "com.torvalin.lagusundaoffline.AudioCache.broadcast.SAVED";
    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_LOADED = "com.torvalin.lagusundaoffline.AudioCache.broadcast.LOADED";
    private static final String ACTION_DOWNLOADING = "com.torvalin.lagusundaoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.torvalin.lagusundaoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_STATUS_CHANGE = "com.torvalin.lagusundaoffline.AudioCache.broadcast.STATUS_CHANGE";
    @SuppressWarnings("WeakerAccess")
    public static final String ACTION_DELETED = "com.torvalin.lagusundaoffline.AudioCache.broadcast.DELETED";
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_ERROR = "com.torvalin.lagusundaoffline.AudioCache.broadcast.ERROR";
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_ALREADY_DOWNLOADED = "com.torvalin.lagusundaoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_CANCELLED = "com.torvalin.lagusundaoffline.AudioCache.broadcast.CANCELLED";

    void broadcastLoaded(String filename) {
        // Sent after a plain load completes for the current list and after a merge, with the
        // loaded file's name.
        Intent bi = new Intent();
        bi.setAction(ACTION_LOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    void broadcastCancelled(String filename) {
        // Shared by cancelled loads and cancelled saves.
        Intent bi = new Intent();
        bi.setAction(ACTION_CANCELLED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    void broadcastDownloaded(String fromUri, String path) {
        // Sent for downloads finished for any list, from both the downloader and the updater
        // receivers.
        Intent bi = new Intent();
        bi.setAction(ACTION_DOWNLOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FROM_URI, fromUri);
        bi.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent bi = new Intent();
        bi.setAction(ACTION_ALREADY_DOWNLOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FROM_URI, fromUri);
        bi.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(bi);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent bi = new Intent();
        bi.setAction(ACTION_DELETED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FROM_URI, fromUri);
        bi.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(bi);
    }

    void broadcastError(){
        // Generic error with an empty EXTRA_FILE; broadcastErrorMessage below uses the same action
        // with a URI and a message.
        Intent bi = new Intent();
        bi.setAction(ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(bi);
    }

    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent bi = new Intent();
        bi.setAction(ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        bi.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(bi);
    }
}
