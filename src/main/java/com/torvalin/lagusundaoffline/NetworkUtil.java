/*
 * Checks connectivity through a static application context. init must run before
 * isNetworkAvailable, which otherwise has no context to query.
 */
package com.torvalin.lagusundaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate.
 */
public class NetworkUtil {
    private static Context context;

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which is read as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
