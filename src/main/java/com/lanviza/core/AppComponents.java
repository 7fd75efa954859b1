/*
 * Looks up the platform managers once and keeps them in final public fields, so other code reads
 * them directly instead of calling getSystemService each time.
 */
package com.lanviza.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The system services the session uses, taken from one context.
 */
public class AppComponents {

    public final PackageManager packageManager;
    public final LocationManager locationManager;
    public final TelephonyManager telephonyManager;
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    /**
     * The sensor manager, for the feedback form's shake detection.
     */
    public final SensorManager sensorManager;

    public AppComponents(Context context) {
        // Every lookup goes through the application context, so the managers are bound to the
        // process's context and not to the context the caller passed, which may be an activity.
        Context appContext = context.getApplicationContext();
        packageManager = appContext.getPackageManager();
        // getSystemService returns null for a service the device does not offer, so any of these
        // fields may be null.
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
    }
}
