/*
 * Runs the start screen where the user enters a server base URL: the activity asks that server
 * about this device by its ANDROID_ID, then opens Bacon with the URL. onCreate restores the saved
 * URL, GPS switch and serial device, then asks whether the device is a visitor or an auto-login
 * device, and onStart asks for kiosk mode. Each server question is a blocking SqlLiteHelper call
 * that yields a Boolean. With the switch on and permission granted, LocationService runs and a
 * static receiver stores each accurate fix in preferences. baconClick checks that fix, then saves
 * the URL, switch, kiosk and auto-login flags that onCreate and onBackPressed read back.
 */
package com.calrolin.foxsec.foxsec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPortFinder;

import com.calrolin.foxsec.foxsec.location.LocationService;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;

/**
 * Holds the view references found in onCreate; the lifecycle and click methods below assume
 * onCreate has already assigned them.
 */
public class Apples extends AppCompatActivity {

    private static final String TAG = Apples.class.getSimpleName();

    static final boolean SWITCH_MODE = false;
    static final String URL_MESSAGE = "";
    /**
     * Within this class the port is only displayed, in infoPort.
     */
    static final int UdpServerPORT = 4445;
    /**
     * Boxed flag set from the server in onStart and baconClick; it is copied into the
     * infoKioskMode preference that onBackPressed reads.
     */
    Boolean isInfoKiosk;
    EditText ptvUserInput;
    ImageButton imgBtn;
    TextView textViewState;
    TextView infoServer;
    TextView infoPort;
    TextView infoCoordinates;
    TextView textViewVersion;
    Button btnBacon;
    Switch gpsSwitch;
    Spinner portSpinner;

    private SharedPreferences mPrefs;

    private static final String LAUNCH_FROM_URL = "com.androidsrc.launchfrombrowser";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 100;

    /**
     * Preference keys for the last accepted fix; values are stored as strings from
     * String.valueOf(double), and baconClick treats an empty latitude as no fix.
     */
    public static final String KEY_LATITUDE = "KEY_LATITUDE";
    public static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    /**
     * Preference key for the chosen serial device path, written on each spinner selection.
     */
    public static final String COM_DEVICE = "COM_DEVICE";

    /**
     * Written true on every accepted fix and false when the user turns the switch off.
     */
    public static final String ALLOW_GPS = "ALLOW_GPS";

    /**
     * Stays false unless the auto-login request in onCreate returns true; baconClick saves it as
     * autoLogin.
     */
    private Boolean isAutologin = false;
    Boolean isVisitor = false;

    /**
     * Static, so the service intent and receiver are shared by every instance of this activity;
     * subscribeToCoordinates reuses a receiver that is still set, and unsubscribing resets it to
     * null.
     */
    public static Intent locationIntent;
    public static BroadcastReceiver locationReceiver = null;
    Boolean isWrongUrl = isVisitor;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs after onCreate and again each time the activity returns to the foreground: it re-reads
     * kiosk mode for the URL now in the text field, resubscribes to location if the switch is on,
     * and saves the kiosk flag for onBackPressed.
     */
    protected void onStart() {
        super.onStart();
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);

        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String userMessage = ptvUserInput.getText().toString();

        try {
            // Example: with field text T and device id A the request is
            // T/api/data/GetInfoKioskMode/A; the text is used as typed, so a trailing slash gives
            // a double slash.
            String urlInfKioskMode = String.format("%s/api/data/GetInfoKioskMode/%s", userMessage, androidID);
            // get() waits for the helper's result, so onStart does not continue until the server
            // has answered or the task has failed.
            isInfoKiosk = new SqlLiteHelper().execute(urlInfKioskMode).get();

            Log.w("isInfoKiosk", String.valueOf(isInfoKiosk));

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            // A failed request counts as not kiosk mode.
            isInfoKiosk = false;
            e.printStackTrace();
        }

        // INVISIBLE rather than GONE, so the hidden image button still takes its layout space.
        if (isInfoKiosk) {
            imgBtn.setVisibility(View.INVISIBLE);
        }
        // Coordinates start as unavailable on every start; the receiver turns the text green once
        // an accurate fix arrives.
        infoCoordinates.setTextColor(getResources().getColor(R.color.colorAccent));
        infoCoordinates.setText("Coordinates: not available");

        if (!isVisitor) {
            if (gpsSwitch.isChecked()) {
                subscribeToCoordinates();
            }
        }

        SharedPreferences.Editor e = prfs.edit();
        e.putBoolean("infoKioskMode", isInfoKiosk);
        e.apply();
    }

    /**
     * Builds the screen, restores saved choices, asks the server about this device and may go
     * straight into baconClick when the device is marked auto-login.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes before the layout
        // is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Remember that you should never show the action bar if the
        // status bar is hidden, so hide that too if necessary.
        View v = this.getWindow().getDecorView();
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly
        // and they hide again.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN;

        v.setSystemUiVisibility(flags);

        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);

        // Both values are the ones baconClick saved on the last launch; on first run they default
        // to empty and false.
        String urlApp = prfs.getString("urlApp", "");
        Boolean gpsSwitchIsChecked = prfs.getBoolean("gpsSwitch", false);

        setContentView(R.layout.activity_fullscreen);

        imgBtn = findViewById(R.id.imageButton);
        infoServer = findViewById(R.id.textView);
        infoPort = findViewById(R.id.textView2);
        infoCoordinates = findViewById(R.id.tvCoordinates);
        textViewVersion = findViewById(R.id.textView6);
        ptvUserInput = findViewById(R.id.ptvUserInput);
        btnBacon = findViewById(R.id.btnBacon);

        // When nothing is saved the field keeps the layout's own text, and that text is what the
        // server requests below use.
        if (urlApp != null && !urlApp.isEmpty()) {
            ptvUserInput.setText(urlApp);
        }
        gpsSwitch = findViewById(R.id.gpsSwitch);

        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String userMessage = ptvUserInput.getText().toString();

        // Built from the same field text and device id, for example
        // T/api/data/CheckUserIsVisitor/A.
        String urlVisitor = String.format("%s/api/data/CheckUserIsVisitor/%s", userMessage, androidID);
        try {
            isVisitor = new SqlLiteHelper().execute(urlVisitor).get();
            Log.w("isVisitor", String.valueOf(isVisitor));

        } catch (ExecutionException e) {
            isVisitor = false;
            e.printStackTrace();
        } catch (InterruptedException e) {
            isVisitor = false;
            e.printStackTrace();
        }

        // Visitors get the switch forced off and unclickable, with no listener. onStart and
        // onStop also skip location handling for them.
        if (isVisitor) {
            gpsSwitch = findViewById(R.id.gpsSwitch);
            if (gpsSwitch.isChecked()) {
                gpsSwitch.setChecked(false);
            }
            gpsSwitch.setClickable(false);
        } else {
            // The saved state is applied before the listener is attached, so restoring a checked
            // switch does not request permission again.
            gpsSwitch.setChecked(gpsSwitchIsChecked);

            gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on only asks for permission; subscribing happens in
                    // onRequestPermissionsResult once it is granted.
                    if (isChecked) {
                        allowGPSActivity();
                    } else {
                        unsubscribeFromCoordinatesBySwitch();
                    }
                }
            });
        }
        btnBacon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                baconClick();
            }
        });

        textViewVersion.setText("Version: FoxSec v.0.5.8");
        // Shows the device's site-local addresses as the UDP server address.
        infoServer.setText(getIpAddress());
        infoPort.setText("UDP port :" + UdpServerPORT);

        Intent intent = getIntent(); // the intent that started this activity
        if (intent != null) {
            if (LAUNCH_FROM_URL.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
            }
        }
        getSupportActionBar().hide();

        portSpinner = findViewById(R.id.portListSpinner);
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        // One spinner entry per serial device path reported by SerialPortFinder.
        ArrayAdapter<String> driverArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, serialPortFinder.getAllDevicesPath());

        portSpinner.setAdapter(driverArrayAdapter);
        // Restores the saved device; getPosition gives -1 when the saved path is not in the list.
        portSpinner.setSelection(driverArrayAdapter.getPosition(prfs.getString(COM_DEVICE, "")));
        // Each selection overwrites COM_DEVICE with the chosen path, so the next launch restores
        // it.
        portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor ed = prfs.edit();
                ed.putString(COM_DEVICE, (String) parent.getItemAtPosition(position));
                ed.apply();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With exactly one device there is nothing to choose, so the spinner and its label leave
        // the layout; with zero or several devices they stay.
        if (driverArrayAdapter.getCount() == 1) {
            portSpinner.setVisibility(View.GONE);
            findViewById(R.id.portText).setVisibility(View.GONE);
        }
        try {

            // If the server marks this terminal as auto-login, baconClick runs straight from
            // onCreate. If any exception occurs, isAutologin stays false and nothing is launched.
            String urlInfAutologinMode = userMessage + "/api/data/GetIsAutoLoginTerminal/" + androidID;
            isAutologin = new SqlLiteHelper().execute(urlInfAutologinMode).get();

            if (isAutologin) {
                baconClick();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only starts the system permission request; the answer arrives in onRequestPermissionsResult
     * under REQUEST_PERMISSION_LOCATION.
     */
    public void allowGPSActivity() {
        ActivityCompat.requestPermissions(this, new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION
        }, REQUEST_PERMISSION_LOCATION);

    }

    /**
     * Checks the entered URL and the location state, refreshes kiosk mode, saves the settings and
     * opens Bacon; each failed check shows a dialog or toast and returns without launching.
     */
    public void baconClick() {
        try {
            String userMessage = ptvUserInput.getText().toString();
            // The placeholder address counts as no server entered
            URL placeholderUrl = new URL("http://192.168.0.0:0000");
            // Text without a protocol, including empty text, throws MalformedURLException and ends
            // in the Wrong URL toast.
            URL enteredUrl = new URL(userMessage);
            if (enteredUrl.equals(placeholderUrl)) {
                Log.e("userMessage2211", userMessage);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Enter correct url");
                builder.setCancelable(true);
                builder.setNegativeButton(
                        "Ok",
                        (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();

                return;
            }

            // With the switch on a stored latitude is required; neither unsubscribe method removes
            // KEY_LATITUDE, so a value saved by an earlier fix also passes.
            if (gpsSwitch.isChecked()) {
                String latitude = PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .getString(KEY_LATITUDE, "");
                Log.d("gpsSwitch.isChecked", latitude);
                if (isNullOrEmpty(latitude)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("No gps right now, try later");
                    builder.setCancelable(true);
                    builder.setNegativeButton(
                            "Ok",
                            (dialog, id) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
            }

            Intent intent = new Intent(Apples.this, Bacon.class);

            String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String urlInfKioskMode = userMessage + "/api/data/GetInfoKioskMode/" + androidID;
            // Kiosk mode is asked again so the saved flag matches the URL being launched; a failed
            // request jumps to the catch blocks and nothing is launched.
            isInfoKiosk = new SqlLiteHelper().execute(urlInfKioskMode).get();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = preferences.edit();
            // onCreate reads urlApp and gpsSwitch back, and onBackPressed reads infoKioskMode.
            e.putString("urlApp", userMessage);
            e.putBoolean("infoKioskMode", isInfoKiosk);
            e.putBoolean("gpsSwitch", gpsSwitch.isChecked());
            // isAutologin is false unless the autologin request in onCreate answered true.
            e.putBoolean("autoLogin", isAutologin);

            e.apply();

            // Bacon receives the entered URL under the applesMessage extra.
            intent.putExtra("applesMessage", userMessage);
            startActivity(intent);

        } catch (InterruptedException e) {
            isInfoKiosk = false;
            e.printStackTrace();
            Toast.makeText(Apples.this, "Wrong URL.", Toast.LENGTH_SHORT).show();
        } catch (ExecutionException e) {
            isInfoKiosk = false;
            e.printStackTrace();
            Toast.makeText(Apples.this, "Wrong URL.", Toast.LENGTH_SHORT).show();
        } catch (MalformedURLException e) {
            Toast.makeText(Apples.this, "Wrong URL.", Toast.LENGTH_SHORT).show();
        }
        if (isWrongUrl) {
            Toast.makeText(Apples.this, "Wrong URL.", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * True for null and for the empty string; whitespace counts as content.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Starts LocationService and registers for its LocationServiceReceiver broadcasts; each
     * accepted fix updates the label and the preferences.
     */
    private void subscribeToCoordinates() {
        locationIntent = new Intent(this.getApplicationContext(), LocationService.class);
        startService(locationIntent);
        if (locationReceiver == null) {
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    final String type = intent.getStringExtra("type");
                    final double gpsLongitude = intent.getDoubleExtra("gpsLongitude", 0);
                    final double gpsLatitude = intent.getDoubleExtra("gpsLatitude", 0);
                    final double networkLongitude = intent.getDoubleExtra("networkLongitude", 0);
                    final double networkLatitude = intent.getDoubleExtra("networkLatitude", 0);
                    // Accuracy defaults to 0 when the extra is absent, so such broadcasts pass the
                    // check below.
                    final double accuracy = intent.getFloatExtra("accuracy", 0);

                    Log.d("COORDINATES", type + " " + gpsLongitude + ":" + gpsLatitude + "; " + networkLongitude + ":" + networkLatitude);

                    // Fixes with accuracy 100 or worse are dropped; the others are applied one
                    // second later through a Handler on the thread that runs onReceive.
                    if (accuracy < 100) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The broadcast type picks the pair: type gps uses gpsLatitude and
                                // gpsLongitude, any other type uses the network pair.
                                final double latitude = type.equals(LocationManager.GPS_PROVIDER) ? gpsLatitude : networkLatitude;
                                final double longitude = type.equals(LocationManager.GPS_PROVIDER) ? gpsLongitude : networkLongitude;
                                infoCoordinates.setText(String.format("Coordinates: %1$s %2$s", latitude, longitude));
                                infoCoordinates.setTextColor(context.getResources().getColor(R.color.colorGreen));

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = preferences.edit();
                                // Stored as text, for example 54.5 becomes "54.5"; baconClick only
                                // checks that it is not empty.
                                editor.putString(KEY_LATITUDE, String.valueOf(latitude));
                                editor.putString(KEY_LONGITUDE, String.valueOf(longitude));
                                editor.putBoolean(ALLOW_GPS, true);

                                editor.apply();
                                Log.d("ALLOW_GPS", String.valueOf(true));
                            }
                        }, 1000);
                    }
                }
            };
        }
        registerReceiver(locationReceiver, new IntentFilter("LocationServiceReceiver"));
    }

    /**
     * This is used on stop. It stops the service and unregisters the receiver but leaves
     * ALLOW_GPS unchanged, so the stored permission choice survives.
     */
    private void unsubscribeFromCoordinates() {
        // Runs from onStop; the service is stopped even if unregistering fails afterwards.
        if (locationIntent != null) stopService(locationIntent);
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch absorbs; the null reset and label reset after it are then skipped.
            if (locationReceiver != null) unregisterReceiver(locationReceiver);
            locationReceiver = null;

            infoCoordinates.setTextColor(getResources().getColor(R.color.colorAccent));
            infoCoordinates.setText("Coordinates: not available");


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the switch-off path. Unlike the stop path, it also writes ALLOW_GPS as false.
     */
    private void unsubscribeFromCoordinatesBySwitch() {
        if (locationIntent != null) {
            Log.d("COORDINATES 1", "locationIntent != null");

            stopService(locationIntent);
        }
        try {
            // If this throws IllegalArgumentException, the receiver field, the label and ALLOW_GPS
            // are all left unchanged.
            unregisterReceiver(locationReceiver);
            locationReceiver = null;

            infoCoordinates.setTextColor(getResources().getColor(R.color.colorAccent));
            infoCoordinates.setText("Coordinates: not available");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ALLOW_GPS, false);
            editor.apply();


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Location updates stop whenever the activity stops. onStart resubscribes if the switch
        // is still on.
        if (!isVisitor) {
            unsubscribeFromCoordinates();
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, so only a non-empty result for
        // this request code is handled; the first entry alone is read because one permission was
        // requested.
        if (requestCode == REQUEST_PERMISSION_LOCATION && grantResults.length > 0) {
            // Even after a grant, subscribing happens only if the switch is still on.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (gpsSwitch.isChecked()) {
                    subscribeToCoordinates();
                }
            }
        }
    }

    /**
     * Collects every site-local address from all interfaces, such as IPv4 10/8, 172.16/12 and
     * 192.168/16; loopback and public addresses are skipped.
     */
    private String getIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface
                        .getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    if (inetAddress.isSiteLocalAddress()) {
                        // Addresses are appended with no separator, so two matches run together;
                        // no match leaves the string empty.
                        ip += "UDP Server: " + inetAddress.getHostAddress();
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
            // The error text is appended to whatever was already collected and returned in place
            // of an address.
            ip += "Something Wrong! " + e.toString() + "\n";
        }

        return ip;
    }

    /**
     * Takes a View so it can serve as a click handler; finish closes only this activity.
     */
    public void clickExit(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the flag saved by onStart and baconClick; false or missing means back asks before
        // exiting.
        if (!prfs.getBoolean("infoKioskMode", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to exit?");
            builder.setCancelable(true);
            // Ok finishes the activity; Cancel or tapping outside only closes the dialog.
            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            Log.e("onBackPressed", "onBackPressed");
        } else {
            // In kiosk mode super.onBackPressed is never called, so back does nothing and the
            // activity stays open.
            Log.e("onBackPressed", "onBackPressed");
            return;
        }
    }

}
