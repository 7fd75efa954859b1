/*
 * Reports whether wifi or mobile data is connected, caching each answer for one second so that
 * repeated calls do not query the system every time. init must supply the ConnectivityManager
 * before any check; if it has not, the lookup throws, the exception is caught, and the check
 * reports false. The two connection types have separate timestamps and cached flags.
 */
package com.lanviza.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.DateUtils;

public class NetworkState {

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    /**
     * Starting at zero makes the first check of each type always query the system.
     */
    private static long wifiCheckedAt = 0;
    private static long mobileCheckedAt = 0;

    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;

    private static final long CHECK_INTERVAL_MS = DateUtils.SECOND_IN_MILLIS;

    public static void init(ConnectivityManager connectivityManager,
                            WifiManager wifiManager) {
        NetworkState.connectivityManager = connectivityManager;
        NetworkState.wifiManager = wifiManager;
    }

    public static boolean isWifiConnected() {
        try {
            long now = System.currentTimeMillis();
            // With CHECK_INTERVAL_MS of 1000, a check made at 1000 ms is reused at 1500 ms and
            // refreshed at 2000 ms.
            if (now - wifiCheckedAt >= CHECK_INTERVAL_MS) {
                wifiCheckedAt = now;
                NetworkInfo wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiConnected = wifiNet != null && wifiNet.isConnected();
            }
            return wifiConnected;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isMobileConnected() {
        try {
            long now = System.currentTimeMillis();
            if (now - mobileCheckedAt >= CHECK_INTERVAL_MS) {
                mobileCheckedAt = now;
                NetworkInfo telephonyNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                mobileConnected = telephonyNet != null && telephonyNet.isConnected();
            }
            return mobileConnected;
        } catch (Throwable t) {
            return false;
        }
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    public static boolean isConnected() {
        // Mobile is checked first; when it is connected, the wifi check is skipped, so the wifi
        // cache is not refreshed.
        return isMobileConnected() || isWifiConnected();
    }
}
