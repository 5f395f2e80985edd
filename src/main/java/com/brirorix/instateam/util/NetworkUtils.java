/*
 * Reads the ConnectivityManager's active network and reduces it to a connected flag or one of
 * three type codes. A null context, a missing service and no active network all count as not
 * connected.
 */
package com.brirorix.instateam.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the ConnectivityManager's active network.
 */
public class NetworkUtils {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, which is treated the same as having no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when the active network is connected (or connecting). */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /** TYPE_WIFI, TYPE_MOBILE, or TYPE_NOT_CONNECTED (0) when there is no connected network. */
    public static int getConnectivityStatus(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Here, too, a network that is still connecting counts as connected, matching
        // isNetworkAvailable.
        if (info == null || !info.isConnectedOrConnecting()) {
            return TYPE_NOT_CONNECTED;
        }
        // Any connected type other than Wi-Fi, such as Ethernet or Bluetooth tethering, is
        // reported as TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
