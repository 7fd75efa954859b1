/*
 * Checks what a running session sends from sensor tasks and broadcast receivers, read as typed
 * events through awaitEvent and sentEvents. serverOptions names the wifi and phoneState options
 * for the stub server. The test grants only READ_PHONE_STATE, clears the active network, sets a
 * location before and during the session and sends a power broadcast, then waits for each matching
 * event.
 */
package com.lanviza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;

import com.lanviza.SdkHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Sensor tasks and receivers of a session, as far as Robolectric lets them be seen; setLocation. */
public class SensorsTest extends SdkHarness {

    /**
     * The options string used for this class's stub server, naming the wifi and phoneState tasks
     * whose events the test expects.
     */
    @Override
    protected String serverOptions() {
        return "wifi,phoneState";
    }

    @After
    public void stopSession() {
        sdk.resumeRecording();
    }

    @Test
    public void sensorReadingsAndMissingPermissionsAreSent() throws Exception {
        // READ_PHONE_STATE is granted but ACCESS_WIFI_STATE is not, so phone state is read while
        // code 9 is expected for wifi.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric's network infos have no type name: with none active the task reads "NONE"
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Set before startSession; the count of 1 below shows that only the later location is
        // sent.
        sdk.setLocation(location(1, 2));
        startSession();
        sdk.setLocation(location(48.1, 11.5));
        // The broadcast is handled on the main looper, so idle.run is needed before its event can
        // go out.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle.run();

        assertNotNull("code 9: no ACCESS_WIFI_STATE", awaitEvent(1, d -> d.optInt("code") == 9));
        assertNotNull("phone state read", awaitEvent(17, d -> d.has("dataState") && d.has("carrier")));
        assertNotNull(awaitEvent(17, d -> d.optString("connectivity").equals("NONE")));
        assertNotNull(awaitEvent(5, d -> d.optString("message").equals("Power connected")));
        JSONObject location = awaitEvent(17, d -> d.has("latitude"));
        assertNotNull(location);
        assertEquals(48.1, location.getDouble("latitude"), 1e-9);
        assertEquals(11.5, location.getDouble("longitude"), 1e-9);
        assertTrue("code 10 only without READ_PHONE_STATE", sentEvents(1).stream().noneMatch(d -> d.optInt("code") == 10));
        assertEquals("location before the session is dropped", 1, sentEvents(17).stream().filter(d -> d.has("latitude")).count());
    }

    /**
     * gps is only the provider label of the Location; only latitude and longitude are checked.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
