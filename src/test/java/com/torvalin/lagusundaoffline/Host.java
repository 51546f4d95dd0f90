/*
 * Stands in for the Android system in Robolectric tests: startService calls only queue intents,
 * and settle repeatedly drains that queue until everything has stayed idle. Along the way it runs
 * AudioCacheService through one long-lived controller, runs other services as workers and polls
 * the AsyncTask pool. The constructor must run before any service does, since it clears the static
 * broadcast manager and cache maps and registers the recorder for APP_ACTIONS. A test calls start
 * once, then send, bind, stop and settle as needed, and reads broadcasts or actions afterwards.
 */
package com.torvalin.lagusundaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android for the tests and StartExample: runs each service that the code started, hands a
 * binding client the service, and waits while background work ends, delivering local broadcasts
 * on the main looper. Records what AudioCacheService broadcasts to the app.
 */
class Host {
    /**
     * Only actions listed here are recorded in broadcasts; a broadcast with any other action
     * passes unseen.
     */
    static final String[] APP_ACTIONS = {
            AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
            "com.torvalin.lagusundaoffline.AudioCache.broadcast.DOWNLOADING",
            AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_STATUS_CHANGE,
            AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR,
            AudioCacheService.ACTION_ALREADY_DOWNLOADED, AudioCacheService.ACTION_CANCELLED};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded intent in arrival order; tests clear it to assert only on what follows.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Created on the first AudioCacheService start and kept, even after stop, so later starts go
     * to the same instance unless a test sets it to null.
     */
    ServiceController<AudioCacheService> controller;
    /**
     * Other services started by the code, kept until they stop themselves.
     */
    private final List<ServiceController<? extends Service>> workers = new ArrayList<>();
    /**
     * Start ids passed to onStartCommand, counting up from 1 across all starts of this Host.
     */
    private int startId;

    Host() {
        // Both are per process on Android; here one process runs many tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        IntentFilter filter = new IntentFilter();
        for (String action : APP_ACTIONS) {
            filter.addAction(action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts tagged
        // CATEGORY_DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The app's startService of AudioCacheService with the action, run as Android would. */
    void send(Intent intent) {
        // Robolectric only records the start; settle is what actually delivers it to
        // onStartCommand.
        app.startService(intent.setClass(app, AudioCacheService.class));
        settle();
    }

    void send(String action) {
        send(new Intent(action));
    }

    /** The app starts the service with ACTION_START and binds it. */
    AudioCacheService start() {
        send(AudioCacheService.ACTION_START);
        return bind();
    }

    AudioCacheService service() {
        return controller.get();
    }

    /** A client binds and gets the service from the ServiceBinder. */
    AudioCacheService bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Needs the service to exist already, so start or a send must come first; Robolectric then
        // hands this binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service().onBind(intent));
        final List<AudioCacheService> bound = new ArrayList<>();
        app.bindService(intent, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric records the bind as a start too; Android only binds the running service.
        shadowOf(app).getNextStartedService();
        // Delivers onServiceConnected, which is posted to the main looper; if it never arrives,
        // get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return bound.get(0);
    }

    boolean inForeground() {
        return shadowOf(service()).getLastForegroundNotification() != null;
    }

    void stop() {
        controller.destroy();
        settle();
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(lastPart(intent.getAction()));
        }
        return actions;
    }

    /** An action's or extra's name without its package part. */
    static String lastPart(String name) {
        // Takes what follows the last dot, so "a.b.LOADED" gives "LOADED"; a name without a dot
        // comes back whole, since lastIndexOf returns -1.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Runs what was started until nothing is left to do: no service, worker or task busy. */
    void settle() {
        // Stops after three idle passes in a row or after 30 seconds, returning silently in the
        // latter case even if work is still running.
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | runs all three checks every pass; with ||, a pass that ran
            // starts would skip destroying stopped workers.
            boolean busy = runStarted() | finishWorkers() | tasksBusy();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean runStarted() {
        boolean started = false;
        Intent intent;
        // Drains every queued start, including ones queued by services run earlier in this same
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started = true;
            Class<? extends Service> type;
            try {
                // The intent must name a component, which setClass or an explicit Intent supplies.
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (type != AudioCacheService.class) {
                workers.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } else {
                if (controller == null) {
                    controller = Robolectric.buildService(AudioCacheService.class, intent).create();
                }
                service().onStartCommand(intent, 0, ++startId);
            }
        }
        return started;
    }

    /** A worker that stopped itself is destroyed, as Android does. */
    private boolean finishWorkers() {
        boolean busy = false;
        for (Iterator<ServiceController<? extends Service>> it = workers.iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> worker = it.next();
            // A worker that never calls stopSelf keeps settle busy until the deadline.
            if (shadowOf(worker.get()).isStoppedBySelf()) {
                worker.destroy();
                it.remove();
            } else {
                busy = true;
            }
        }
        return busy;
    }

    private static boolean tasksBusy() {
        // The cast holds only while AsyncTask's pool is a ThreadPoolExecutor; a queued but
        // unstarted task counts as busy too.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }
}
