/*
 * Checks PermissionsUtil.checkLocationPermission on a freshly launched Apples: without the
 * location permission it returns false and either requests it at once or, when Android says a
 * rationale should be shown, shows a dialog first and requests only once OK is pressed.
 */
package com.calrolin.foxsec.foxsec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.calrolin.foxsec.foxsec.utils.PermissionsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilTest {

    @Test
    public void asksForLocationUntilGranted() {
        Apples apples = Terminals.launch("plain-terminal").get();
        // With no rationale due the request goes straight out, and no dialog appears.
        assertFalse(PermissionsUtil.checkLocationPermission(apples));
        assertEquals(PermissionsUtil.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(apples).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(apples.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once granted, the same check returns true without a new request.
        assertTrue(PermissionsUtil.checkLocationPermission(apples));
    }

    @Test
    public void rationaleDialogAsksOnOk() {
        Apples apples = Terminals.launch("plain-terminal").get();
        shadowOf(apples.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertFalse(PermissionsUtil.checkLocationPermission(apples));
        // The request waits until the user answers the rationale dialog.
        assertNull(shadowOf(apples).getLastRequestedPermission());
        assertEquals("Location permission is necessary", Terminals.dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The OK listener runs only after the looper handles the dialog's click message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PermissionsUtil.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(apples).getLastRequestedPermission().requestCode);
    }
}
