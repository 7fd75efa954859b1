/*
 * Builds a fresh JSON object on each call from build, locale, time zone and runtime values. Screen
 * metrics are added only when a context is given, so a null context yields an object without
 * screenWidth, screenHeight and density.
 */
package com.lanviza.utils.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device data sent with crash reports and feedback.
 */
public class DeviceInfoCollector {

    public JSONObject collect(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("model", Build.MODEL);
            data.put("device", Build.DEVICE);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("apiLevel", Build.VERSION.SDK_INT);
            // Locale.toString gives the underscore form, such as en_US.
            data.put("locale", Locale.getDefault().toString());
            data.put("timeZone", TimeZone.getDefault().getID());
            if (context != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                data.put("screenWidth", metrics.widthPixels);
                data.put("screenHeight", metrics.heightPixels);
                // density is the display's scale factor against 160 dpi, so a 320 dpi screen gives
                // 2.0.
                data.put("density", metrics.density);
            }
            Runtime runtime = Runtime.getRuntime();
            data.put("processors", runtime.availableProcessors());
            // maxMemory is the VM's heap limit in bytes, or Long.MAX_VALUE when there is no limit.
            data.put("maxMemory", runtime.maxMemory());
        } catch (JSONException ignored) {
            // keys are never null
        }
        // If a put failed partway, the keys added before it are still returned.
        return data;
    }
}
