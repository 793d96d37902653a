/*
 * Follows a location fix from LocationService through its broadcast to Apples. switchedOn turns
 * GPS on, grants the permission and starts the service by hand; fix then feeds a location into
 * Robolectric's LocationManager and lets the broadcast arrive. The asserts read the coordinates
 * label, its colour and the stored preferences, and check that switching off or stopping the
 * activity stops the service.
 */
package com.calrolin.foxsec.foxsec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.calrolin.foxsec.foxsec.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Switches GPS on, grants the permission as the user would, and starts the service that Apples asks for. */
    private ActivityController<Apples> switchedOn() {
        ActivityController<Apples> controller = Terminals.launch("plain-terminal");
        Apples apples = controller.get();
        apples.gpsSwitch.setChecked(true);
        // Turning the switch on without the permission makes Apples request it with code 100,
        // captured here.
        ShadowActivity.PermissionsRequest request = shadowOf(apples).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // The grant must be in place before the result callback; 0 in the results is
        // PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        apples.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        // Robolectric only records startService, so the recorded intent is turned into a running
        // service by hand and given one start command.
        Robolectric.buildService(LocationService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        return controller;
    }

    private void fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Advancing the main looper delivers the broadcast to Apples's receiver.
        shadowOf(context.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void gpsFixReachesTheLabelAndIsStoredUntilSwitchedOff() {
        Apples apples = switchedOn().get();
        fix(LocationManager.GPS_PROVIDER, 52.5, 13.25, 10f);
        // 52.5 and 13.25 print exactly as doubles, so the label can be matched literally.
        assertEquals("Coordinates: 52.5 13.25", apples.infoCoordinates.getText().toString());
        assertEquals(apples.getResources().getColor(R.color.colorGreen), apples.infoCoordinates.getCurrentTextColor());
        // Coordinates are stored as strings, and ALLOW_GPS as true.
        assertEquals("52.5", prefs.getString(Apples.KEY_LATITUDE, ""));
        assertEquals("13.25", prefs.getString(Apples.KEY_LONGITUDE, ""));
        assertTrue(prefs.getBoolean(Apples.ALLOW_GPS, false));

        // Switching off stops the service, resets the label to not-available in the accent colour,
        // and stores ALLOW_GPS as false.
        apples.gpsSwitch.setChecked(false);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals("Coordinates: not available", apples.infoCoordinates.getText().toString());
        assertEquals(apples.getResources().getColor(R.color.colorAccent), apples.infoCoordinates.getCurrentTextColor());
        assertFalse(prefs.getBoolean(Apples.ALLOW_GPS, true));
    }

    @Test
    public void inaccurateFixIsDroppedAndNetworkFixShowsNetworkCoordinates() {
        Apples apples = switchedOn().get();
        // A GPS fix with 100 m accuracy is dropped: the label stays not-available and no latitude
        // is stored.
        fix(LocationManager.GPS_PROVIDER, 52.5, 13.25, 100f);
        assertEquals("Coordinates: not available", apples.infoCoordinates.getText().toString());
        assertEquals("", prefs.getString(Apples.KEY_LATITUDE, ""));

        // A network fix with 50 m accuracy is shown, read from the networkLatitude and
        // networkLongitude extras.
        fix(LocationManager.NETWORK_PROVIDER, 48.0, 11.5, 50f);
        // 48.0 keeps its trailing zero, as Double.toString prints it.
        assertEquals("Coordinates: 48.0 11.5", apples.infoCoordinates.getText().toString());
    }

    @Test
    public void stopStopsUpdatesAndStartResubscribes() {
        ActivityController<Apples> controller = switchedOn();
        // Stopping the activity stops the service, starting it again starts it, and the static
        // receiver field stays set.
        controller.pause().stop();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        controller.start();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNotNull(Apples.locationReceiver);
    }
}
