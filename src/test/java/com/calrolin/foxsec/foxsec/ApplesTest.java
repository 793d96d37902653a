/*
 * Drives Apples through Terminals.launch, which stores the server URL and sets the device's
 * ANDROID_ID, so each test plays one terminal whose roles come from TerminalServer's terminals
 * file. Preferences written before launch play settings saved in an earlier run, and preferences
 * read afterwards check what the screen saved; Robolectric clears them between tests. The next
 * started activity and the latest dialog show where the screen led.
 */
package com.calrolin.foxsec.foxsec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApplesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The default preferences Terminals.launch writes urlApp into, so writes here are seen by the
     * activity at launch and the asserts read what it saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void startScreenShowsTerminalInfoAndRestoresSettings() throws Exception {
        // Saved as on, so the assert below shows launch restores the switch from the earlier run.
        prefs.edit().putBoolean("gpsSwitch", true).commit();
        Apples apples = Terminals.launch("plain-terminal").get();

        // Builds the expected label as the screen should: one "UDP Server: " entry per site-local
        // address on any interface, joined with no separator, so the assert holds on whatever
        // network the machine has.
        StringBuilder servers = new StringBuilder();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address.isSiteLocalAddress()) servers.append("UDP Server: ").append(address.getHostAddress());
            }
        }
        assertEquals("Version: FoxSec v.0.5.8", apples.textViewVersion.getText().toString());
        assertEquals("UDP port :4445", apples.infoPort.getText().toString());
        assertEquals(servers.toString(), apples.infoServer.getText().toString());
        // No fix has arrived yet, so the label shows the not-available text in the accent colour.
        assertEquals("Coordinates: not available", apples.infoCoordinates.getText().toString());
        assertEquals(apples.getResources().getColor(R.color.colorAccent), apples.infoCoordinates.getCurrentTextColor());
        assertEquals(Terminals.URL, apples.ptvUserInput.getText().toString());
        assertTrue(apples.gpsSwitch.isChecked());
        assertEquals(View.VISIBLE, apples.imgBtn.getVisibility());
        // A plain terminal has no auto-login, so nothing opens until Start is pressed.
        assertNull(shadowOf(apples).getNextStartedActivity());
    }

    @Test
    public void portPickerListsSerialDevicesAndSavesTheChoice() throws Exception {
        File drivers = folder.newFile("drivers");
        File first = folder.newFile("ttyS0");
        File second = folder.newFile("ttyS1");
        // One line with five fields ending in "serial": name, device root folder/ttyS, major 4,
        // minor range, type; SerialPortFinder then lists the folder's files starting with "ttyS",
        // ttyS0 and ttyS1, sorted, and skips "drivers".
        Files.write(drivers.toPath(), ("serial  " + folder.getRoot() + "/ttyS  4 64-95 serial\n").getBytes());
        System.setProperty("serialport.drivers", drivers.getPath());
        try {
            // The second device is saved as the earlier choice, so the spinner should come up on
            // it rather than on index 0.
            prefs.edit().putString(Apples.COM_DEVICE, second.getPath()).commit();
            Apples apples = Terminals.launch("plain-terminal").get();
            assertEquals(2, apples.portSpinner.getCount());
            assertEquals(second.getPath(), apples.portSpinner.getSelectedItem());
            assertEquals(View.VISIBLE, apples.findViewById(R.id.portText).getVisibility());

            apples.portSpinner.setSelection(0);
            // The selection callback is posted, so the preference changes only after the main
            // looper runs it.
            shadowOf(apples.getMainLooper()).idle();
            assertEquals(first.getPath(), prefs.getString(Apples.COM_DEVICE, ""));

            // With ttyS1 gone only one device is listed, and the screen is expected to hide the
            // picker and its label altogether.
            second.delete();
            apples = Terminals.launch("plain-terminal").get();
            assertEquals(View.GONE, apples.portSpinner.getVisibility());
            assertEquals(View.GONE, apples.findViewById(R.id.portText).getVisibility());
        } finally {
            // Cleared in finally because system properties outlive the test; otherwise later tests
            // would keep reading the fake drivers file.
            System.clearProperty("serialport.drivers");
        }
    }

    @Test
    public void visitorGetsNoGps() {
        // GPS is saved as on, yet a visitor terminal must show it off and locked, and start no
        // location service.
        prefs.edit().putBoolean("gpsSwitch", true).commit();
        Apples apples = Terminals.launch("visitor-terminal").get();
        assertFalse(apples.gpsSwitch.isChecked());
        assertFalse(apples.gpsSwitch.isClickable());
        assertNull(shadowOf(apples.getApplication()).getNextStartedService());
    }

    @Test
    public void kioskTerminalHidesExitAndSwallowsBack() {
        // No exit dialog and no finishing mean back is swallowed; the stored infoKioskMode flag is
        // what Bacon reads when it opens.
        Apples apples = Terminals.launch("kiosk-terminal").get();
        assertEquals(View.INVISIBLE, apples.imgBtn.getVisibility());
        assertTrue(prefs.getBoolean("infoKioskMode", false));
        apples.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(apples.isFinishing());
    }

    @Test
    public void autoLoginTerminalOpensBacon() {
        // An auto-login terminal opens Bacon during launch with no click, passing the stored URL
        // as its extra.
        Apples apples = Terminals.launch("autologin-terminal").get();
        Intent next = shadowOf(apples).getNextStartedActivity();
        assertEquals(Bacon.class.getName(), next.getComponent().getClassName());
        assertEquals(Terminals.URL, next.getStringExtra("applesMessage"));
        assertTrue(prefs.getBoolean("autoLogin", false));
    }

    @Test
    public void startButtonSavesSettingsAndOpensBacon() {
        Apples apples = Terminals.launch("plain-terminal").get();
        apples.btnBacon.performClick();
        Intent next = shadowOf(apples).getNextStartedActivity();
        assertEquals(Bacon.class.getName(), next.getComponent().getClassName());
        assertEquals(Terminals.URL, next.getStringExtra("applesMessage"));
        // Each read uses the opposite default, so an assert fails if its key was never written at
        // all.
        assertEquals(Terminals.URL, prefs.getString("urlApp", ""));
        assertFalse(prefs.getBoolean("infoKioskMode", true));
        assertFalse(prefs.getBoolean("gpsSwitch", true));
        assertFalse(prefs.getBoolean("autoLogin", true));
    }

    @Test
    public void startButtonOpensBaconAfterTheRequestsAtStartFailed() {
        // The stored port is out of range, so every request at start fails
        Apples apples = Terminals.launch("plain-terminal", "http://127.0.0.1:99999").get();
        // Only the requests at start fail; with a working URL in the field Start still opens
        // Bacon, and autoLogin is written as false.
        apples.ptvUserInput.setText(Terminals.URL);
        apples.btnBacon.performClick();
        assertEquals(Bacon.class.getName(), shadowOf(apples).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("autoLogin", true));
    }

    @Test
    public void startButtonStopsOnPlaceholderUrlAndOnMissingFix() {
        prefs.edit().putBoolean("gpsSwitch", true).commit();
        Apples apples = Terminals.launch("plain-terminal").get();
        // The placeholder address is refused with a dialog before Bacon is opened.
        apples.ptvUserInput.setText("http://192.168.0.0:0000");
        apples.btnBacon.performClick();
        assertEquals("Enter correct url", Terminals.dialogMessage());
        assertNull(shadowOf(apples).getNextStartedActivity());

        apples.ptvUserInput.setText(Terminals.URL);
        apples.btnBacon.performClick();
        // With a valid URL and GPS on but no fix received, Start is refused again.
        assertEquals("No gps right now, try later", Terminals.dialogMessage());
        assertNull(shadowOf(apples).getNextStartedActivity());
    }

    @Test
    public void leavingAsksFirstAndExitButtonFinishes() {
        Apples apples = Terminals.launch("plain-terminal").get();
        apples.onBackPressed();
        assertEquals("Do you want to exit?", Terminals.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(apples.getMainLooper()).idle();
        assertFalse(apples.isFinishing());
        apples.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(apples.getMainLooper()).idle();
        assertTrue(apples.isFinishing());

        apples = Terminals.launch("plain-terminal").get();
        // The exit button finishes at once, with no dialog or looper turn in between.
        apples.imgBtn.performClick();
        assertTrue(apples.isFinishing());
    }
}
