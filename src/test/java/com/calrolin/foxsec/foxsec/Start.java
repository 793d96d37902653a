package com.calrolin.foxsec.foxsec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test, and the test command leaves it out: the README's start. It starts the terminal
 * server stand-in and Apples under Robolectric, the stand-in for the device, as the terminal whose
 * ANDROID_ID is given (-DandroidId=...), prints the start screen, presses Start unless the app
 * went on by itself, and prints the screen it opened next.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String androidId = System.getProperty("androidId", "plain-terminal");
        Apples apples = Terminals.launch(androidId).get();
        System.out.println("FoxSec as ANDROID_ID " + androidId + ", terminal server " + Terminals.URL);
        System.out.println("Apples: " + apples.textViewVersion.getText() + " | " + apples.infoPort.getText()
                + " | " + apples.infoServer.getText() + " | " + apples.infoCoordinates.getText());
        System.out.println("  url field: " + apples.ptvUserInput.getText() + " | GPS switch on: " + apples.gpsSwitch.isChecked()
                + ", clickable: " + apples.gpsSwitch.isClickable() + " | serial ports: " + apples.portSpinner.getCount()
                + " | exit button shown: " + (apples.imgBtn.getVisibility() == View.VISIBLE));
        Intent next = shadowOf(apples).getNextStartedActivity();
        if (next == null) {
            System.out.println("Nothing opened by itself; pressing Start");
            apples.btnBacon.performClick();
            next = shadowOf(apples).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("Stays on Apples: " + Terminals.dialogMessage());
            return;
        }
        Bacon bacon = Robolectric.buildActivity(Bacon.class, next).setup().get();
        System.out.println("Opened " + next.getComponent().getShortClassName() + ", its WebView loads "
                + shadowOf(bacon.webView).getLastLoadedUrl());
    }
}
