/*
 * Runs as a started service that subscribes itself to location fixes and rebroadcasts each one as
 * an intent, so any registered receiver can read the coordinates without binding. onStartCommand
 * subscribes at most once per service instance, onLocationChanged turns each fix into a broadcast,
 * and onDestroy removes the subscription; the other listener callbacks do nothing.
 */
package com.calrolin.foxsec.foxsec.location;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

/**
 * Asks for GPS and network fixes and broadcasts each as "LocationServiceReceiver", with the
 * extras that Apples's receiver reads.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Null until a start command finds the permission granted; it then also marks that updates
     * were requested, so later start commands don't subscribe twice.
     */
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android refuses the request without the location permission, so none is made until it is granted.
        if (locationManager == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only providers the device lists are asked for; each sends fixes no more often than
            // every 1000 ms, with no minimum distance, so a device standing still still reports.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this);
                }
            }
        }
        // START_STICKY has the system recreate the service after it is killed; the intent is never
        // read here, so a null one does no harm, and the new instance subscribes again.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent("LocationServiceReceiver");
        String type = location.getProvider();
        intent.putExtra("type", type);
        // The provider names the pair of extras: gpsLatitude/gpsLongitude or networkLatitude/networkLongitude
        intent.putExtra(type + "Latitude", location.getLatitude());
        intent.putExtra(type + "Longitude", location.getLongitude());
        // Accuracy is the provider's error radius in metres; judging whether a fix is good enough
        // is left to the receiver.
        intent.putExtra("accuracy", location.getAccuracy());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stays null when the permission was never granted, so there is nothing to remove then.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: clients start and stop the service and read its broadcasts.
        return null;
    }
}
