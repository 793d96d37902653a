/*
 * Starts one TerminalServer per test JVM and launches Apples against it under a chosen ANDROID_ID,
 * so a test picks its terminal's roles by name.
 */
package com.calrolin.foxsec.foxsec;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

import terminalserver.TerminalServer;

/** The terminal server stand-in with stubs/terminals.txt, and Apples started against it as a terminal. */
final class Terminals {

    /**
     * Set once when the class loads, so every test in the JVM shares one server; a failed start
     * surfaces as an initializer error.
     */
    static final String URL = serve();

    private static String serve() {
        try {
            // Port 0 lets the system pick a free port; the relative path resolves against the
            // working directory.
            return "http://127.0.0.1:" + TerminalServer.start(Paths.get("stubs/terminals.txt"), 0).getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ActivityController<Apples> launch(String androidId) {
        return launch(androidId, URL);
    }

    static ActivityController<Apples> launch(String androidId, String urlApp) {
        Context context = RuntimeEnvironment.getApplication();
        // Must be set before setup, which runs the activity's onCreate.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // The stored server address the screen starts from; launch(androidId) stores the live
        // server's.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("urlApp", urlApp).commit();
        // A new process starts with no receiver; the static field outlives each test's activity.
        Apples.locationReceiver = null;
        // setup() creates, starts, resumes and shows the activity, so the screen is resumed on
        // return.
        return Robolectric.buildActivity(Apples.class).setup();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown; android.R.id.message is the text view of an
        // AlertDialog's message.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
