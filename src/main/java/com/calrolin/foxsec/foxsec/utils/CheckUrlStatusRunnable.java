/*
 * Watches whether a server URL answers with HTTP 200 and holds a non-cancelable "connection lost"
 * dialog over the WebView until it does. Each run is posted to a Handler, shows the dialog if
 * hidden, and waits on a worker thread for the response code. On 200 it loads the URL, closes the
 * dialog and drops queued checks. On other codes it reposts itself after 100 ms. On I/O failures
 * it only retries in kiosk mode, with a beep.
 */
package com.calrolin.foxsec.foxsec.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class CheckUrlStatusRunnable implements Runnable {

    private String initialUrl;
    private WebView webView;
    private Handler handler;
    private AlertDialog dialog;
    /**
     * Points at this instance until the dialog is first dismissed, then becomes null; the Exit
     * button passes it to removeCallbacks, and getCurrentRunnable exposes it.
     */
    private CheckUrlStatusRunnable currentRunnable;
    private Activity currentContext;
    private boolean isInfoKiosk = false;

    public CheckUrlStatusRunnable(final WebView webView, final Handler handler, final boolean isInfoKiosk,
                                  final Activity currentContext, final String initialUrl) {
        this.webView = webView;
        this.handler = handler;
        this.isInfoKiosk = isInfoKiosk;
        this.currentContext = currentContext;
        this.initialUrl = initialUrl;
        this.currentRunnable = this;
        if (this.dialog == null) {
            Log.i("RUNNABLE", "dialog created");
            // Not cancelable, so back or an outside tap cannot close it; only the buttons or the
            // cancel in run dismiss it.
            this.dialog = new AlertDialog.Builder(currentContext)
                    .setTitle("Network problem")
                    .setMessage("Server connection is lost")
                    .setCancelable(false)
                    .setPositiveButton("Reload", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reload reloads the page and closes the dialog but posts no new
                            // check.
                            webView.reload();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Queued checks are removed before finishing so the handler does not
                            // run this check again afterwards.
                            handler.removeCallbacks(currentRunnable);
                            currentContext.finish();
                            dialog.cancel();
                        }
                    })
                    .create();
            this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    // Kiosk mode must not allow leaving the app
                    if (isInfoKiosk) {
                        ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    }
                }
            });
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, whether by a button or by the cancel after a 200, clears the
                    // reference, so getCurrentRunnable returns null from then on.
                    currentRunnable = null;

                }
            });
        }
    }

    public CheckUrlStatusRunnable getCurrentRunnable() {
        return currentRunnable;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // The dialog appears at the start of every run, even one that succeeds; on a 200 it is
            // cancelled again within the same call.
            if (!this.dialog.isShowing()) {
                this.dialog.show();
            }
            URL urlCheck = new URL(initialUrl);
            connection = (HttpURLConnection) urlCheck.openConnection();
            // Connect and read timeouts are in milliseconds.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            // The handler runs on the main thread, where Android refuses network I/O, so the
            // request runs on its own thread and run waits for the code.
            FutureTask<Integer> request = new FutureTask<>(connection::getResponseCode);
            new Thread(request).start();
            // Blocks the handler's thread for up to about two seconds (connect plus read timeout);
            // an IOException thrown by getResponseCode arrives here wrapped in ExecutionException.
            int code = request.get();
            // Only 200 counts as reachable; a 503 or 404, for example, takes the else branch and
            // is checked again 100 ms later.
            if (code == HttpURLConnection.HTTP_OK) {
                webView.loadUrl(initialUrl);
                dialog.cancel();
                // Drops any other queued copy of this check so the retry loop ends.
                handler.removeCallbacks(this);
                connection.disconnect();
            } else {
                handler.postDelayed(this, 100);
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            if (connection != null) {
                connection.disconnect();
            }
            // A malformed URL is never retried, so the dialog stays up until a button is pressed.
            e.printStackTrace();
        } catch (IOException | ExecutionException | InterruptedException e) {
            if (connection != null) {
                connection.disconnect();
            }
            // Outside kiosk mode a failed request is not rescheduled, and the dialog stays up for
            // Reload or Exit.
            if (isInfoKiosk) {
                // Beep briefly and retry the connection check
                final ToneGenerator[] toneGenerator = {new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)};
                // The 200 ms tone matches the 200 ms delay before release, and the 500 ms retry
                // comes after both.
                toneGenerator[0].startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 200);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (toneGenerator[0] != null) {
                            toneGenerator[0].release();
                            toneGenerator[0] = null;
                        }
                    }
                }, 200);
                handler.postDelayed(this, 500);
                e.printStackTrace();
            }
        }
    }
}
