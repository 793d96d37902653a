/*
 * Checks the fine-location permission and, when it is missing on Android 6.0 or later, asks the
 * user for it. The request either goes straight to the system prompt or first passes through an
 * explanatory dialog whose OK button makes the same request. A false result means only that a
 * request was started; the answer comes later through the activity's permission callback with this
 * request code.
 */
package com.calrolin.foxsec.foxsec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class PermissionsUtil {

    /**
     * Passed with every location request so the result callback can tell which request it belongs
     * to.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 100;//request code
    private static final String location_permission_wrn = "Location permission is necessary";

    /**
     * The context must be an Activity, or the casts throw ClassCastException. Returns true below
     * API 23, where permissions are granted at install.
     */
    public static boolean checkLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //show dialog or message to the user
                    showDialogPermissionReq(context);
                } else {
                    //No explanation needed,we can request the permission
                    ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION);
                }
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }


    /**
     * The dialog has only an OK button, so no request is made if it is dismissed some other way.
     */
    private static void showDialogPermissionReq(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(location_permission_wrn)
                .setPositiveButton("OK", (dialog, id) -> ActivityCompat.requestPermissions((Activity) context,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION))
                .show();
    }
}
