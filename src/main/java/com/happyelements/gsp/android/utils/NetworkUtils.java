/*
 * Answers two questions about the device's active network through the system ConnectivityManager:
 * whether it is connected, and what kind it is as a short lowercase label. Both public methods go
 * through getActiveNetworkInfo, so a missing service or no active network reads as not connected
 * and as an empty type.
 */
package com.happyelements.gsp.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetworkUtils {

    public static boolean isConnect(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return wifi, mobile, ... or "" when no network is active
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return "";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Types other than wifi and mobile fall back to the platform's type name, lowercased with
        // Locale.US so the result does not depend on the device language; a name such as ETHERNET
        // would become ethernet.
        return info.getTypeName() == null ? "" : info.getTypeName().toLowerCase(Locale.US);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
