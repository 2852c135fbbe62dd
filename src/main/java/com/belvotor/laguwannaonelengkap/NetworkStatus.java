/*
 * Keeps a context in a static field so that code with no context of its own can ask isConnected.
 * setContext must run before the first isConnected.
 */
package com.belvotor.laguwannaonelengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, asked of the app's ConnectivityManager.
 */
final class NetworkStatus {

    private static volatile Context context;

    private NetworkStatus() {
    }

    /**
     * Hands on the context that isConnected asks; AudioCacheService does it in onCreate.
     */
    static void setContext(Context ctx) {
        // The application context is kept rather than the caller, so the static field keeps no
        // service alive.
        context = ctx.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
