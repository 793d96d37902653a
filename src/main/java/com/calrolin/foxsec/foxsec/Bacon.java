/*
 * Shows the URL passed in the "applesMessage" extra in a WebView and, whenever a load fails, posts
 * a CheckUrlStatusRunnable on the activity's own Handler to recover. The kiosk flag is read once
 * in onCreate, so a change made while this screen is open only applies the next time it opens.
 */
package com.calrolin.foxsec.foxsec;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrolin.foxsec.foxsec.utils.CheckUrlStatusRunnable;

/**
 * The server's web app. When the page fails to load, CheckUrlStatusRunnable shows the network
 * dialog and polls the server until it answers.
 */
public class Bacon extends AppCompatActivity {

    WebView webView;
    /**
     * Created with the activity on the main thread, so everything posted to it runs on the main
     * looper, where the WebView and dialogs may be touched.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bacon);

        final String url = getIntent().getStringExtra("applesMessage");
        final boolean isInfoKiosk = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("infoKioskMode", false);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The runnable gets the same handler and the url and isInfoKiosk captured in
                // onCreate, so it can schedule further main-thread work without reading the intent
                // again.
                handler.post(new CheckUrlStatusRunnable(webView, handler, isInfoKiosk, Bacon.this, url));
            }
        });
        webView.loadUrl(url);
    }
}
