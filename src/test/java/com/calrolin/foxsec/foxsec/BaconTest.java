/*
 * Opens Bacon as the start screen hands it over, fails its page load by hand, and checks what the
 * recovery runnable does against a server that answers, one that answers with an error or too
 * late, and one that is gone. The network dialog and whether a task is left queued on the main
 * looper show whether polling stops or goes on, and whether Bacon can be left.
 */
package com.calrolin.foxsec.foxsec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaconTest {

    /** Opens Bacon as Apples's Start button does, at url, the server as it is by then, and fails its page load. */
    private static Bacon failedLoad(String url, String androidId) {
        Apples apples = Terminals.launch(androidId).get();
        apples.btnBacon.performClick();
        // The extra is overwritten so the start screen's intent can point Bacon at whichever
        // server the test chose.
        Intent intent = shadowOf(apples).getNextStartedActivity().putExtra("applesMessage", url);
        Bacon bacon = Robolectric.buildActivity(Bacon.class, intent).setup().get();
        assertEquals(url, shadowOf(bacon.webView).getLastLoadedUrl());
        // Calls the client Bacon installed, as a real load failure would.
        shadowOf(bacon.webView).getWebViewClient().onReceivedError(bacon.webView, WebViewClient.ERROR_CONNECT, "lost", url);
        // Runs the posted check and anything it posts with no delay.
        shadowOf(Looper.getMainLooper()).idle();
        return bacon;
    }

    private static AlertDialog networkDialog() {
        assertEquals("Server connection is lost", Terminals.dialogMessage());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean pollQueued() {
        // Duration.ZERO means nothing is queued, so any other value means a delayed poll is
        // waiting.
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
    }

    /** failedLoad at a plain terminal's server that answers every request with code, after delay ms. */
    private static void failedLoadAnswering(int code, long delay) throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Length -1 sends the headers with no body, so only the status code reaches the
            // client.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        try {
            failedLoad("http://127.0.0.1:" + server.getAddress().getPort(), "plain-terminal");
        } finally {
            server.stop(0);
        }
    }

    private static String lostServer() throws Exception {
        // Binds a free port and closes it on return, so the URL points at a port nothing listens
        // on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void baconLoadsTheServerAgainOnceItAnswers() {
        Bacon bacon = failedLoad(Terminals.URL, "plain-terminal");
        // The server answered, so the dialog is down again and no poll is left queued.
        assertFalse(networkDialog().isShowing());
        assertEquals(Terminals.URL, shadowOf(bacon.webView).getLastLoadedUrl());
        assertFalse(pollQueued());
    }

    @Test
    public void otherAnswerThan200IsPolledAgain() throws Exception {
        // 503 reaches the server yet isn't 200, so the dialog stays up and another poll is queued.
        failedLoadAnswering(503, 0);
        assertTrue(networkDialog().isShowing());
        assertTrue(pollQueued());
    }

    @Test
    public void lostServerOutsideKioskWaitsForExit() throws Exception {
        Bacon bacon = failedLoad(lostServer(), "plain-terminal");
        AlertDialog dialog = networkDialog();
        assertTrue(dialog.isShowing());
        assertFalse(pollQueued());
        // Outside kiosk mode nothing is polled; only the enabled negative button ends Bacon.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bacon.isFinishing());
    }

    @Test
    public void answerPastTheReadTimeoutCountsAsLost() throws Exception {
        // A 3000 ms delay outlasts the read timeout, so the answer counts as lost, like a closed
        // port: dialog up, nothing queued.
        failedLoadAnswering(200, 3000);
        assertTrue(networkDialog().isShowing());
        assertFalse(pollQueued());
    }

    @Test
    public void lostServerInKioskBeepsAndRetriesWithExitDisabled() throws Exception {
        failedLoad(lostServer(), "kiosk-terminal");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("infoKioskMode", false));
        AlertDialog dialog = networkDialog();
        assertTrue(dialog.isShowing());
        // In kiosk mode exit is disabled, one tone is played, and a poll stays queued, unlike the
        // plain terminal.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(pollQueued());
    }
}
