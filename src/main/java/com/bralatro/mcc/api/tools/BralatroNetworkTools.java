/*
 * Tells the caller whether the device's current default network is a connected Wi-Fi link.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class BralatroNetworkTools {
    private BralatroNetworkTools() {}

    /** Whether the active network is a connected Wi-Fi network. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network or it is still connecting; a connected mobile
        // network also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
