/*
 * Reads the active network from the system. The fields are volatile so that other threads see the
 * latest values.
 */
package com.belrefen.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

/**
 * The network state that a load or send runs under, read again before each one.
 */
final class LoadRequest {

    volatile boolean connected;
    volatile boolean wifi;

    void refresh(@NonNull Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = manager.getActiveNetworkInfo();
        } catch (Exception ignored) {
        }
        // Any failure, including a missing manager, counts as no network, and both flags end
        // false.
        connected = info != null && info.isConnected();
        wifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
