/*
 * Answers two questions about the device's active network: whether one is connected, and which
 * kind it is. Both public methods ask ConnectivityManager for its active NetworkInfo each time
 * they are called; they keep no state between calls.
 */
package com.zaltenex.im;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network from ConnectivityManager.
 */
public class NetworkUtils {

    public enum Type {
        WIFI,
        MOBILE,
        OTHER,
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Returns null when no network is connected.
     */
    public static Type getConnectedNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not connected counts as none here, the same case in which
        // isNetConnected returns false.
        if (info == null || !info.isConnected()) {
            return null;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return Type.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return Type.MOBILE;
            // Every type other than Wi-Fi and mobile, Ethernet for instance, falls into OTHER.
            default:
                return Type.OTHER;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
