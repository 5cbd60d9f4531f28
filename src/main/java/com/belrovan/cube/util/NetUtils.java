package com.belrovan.cube.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {

    private NetUtils() {
        throw new AssertionError();
    }

    /**
     * True when the device has a network connection (or is connecting to one).
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnectedOrConnecting();
    }
}
