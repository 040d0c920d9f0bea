/*
 * Answers two yes-or-no questions about connectivity through static calls: whether any network is
 * connected, and whether that connected network is also unmetered.
 */
package com.garsavio.rhomairama;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network, as the system's ConnectivityManager tells it.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * Fetched anew on each call through AppContext.get(), so no manager is kept between checks.
     */
    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable() {
        NetworkInfo networkInfo = connectivity().getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the device has a connected network that is not metered, so that queued files may
     * be downloaded without the user's asking.
     */
    public static boolean isDownloadAllowed() {
        // isAvailable goes first, so with no connected network the answer is false without asking
        // about metering.
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }
}
