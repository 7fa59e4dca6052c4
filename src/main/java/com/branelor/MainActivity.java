/*
 * Hosts the player page in a WebView with JavaScript on and joins it to a MediaPlayerBridge: links
 * starting with "mm-" go to the bridge, each finished page load asks it to refresh the page's
 * state, and destroying the activity releases it. The activity also supplies the theme's accent
 * colour for the notification.
 */
package com.branelor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branelor.media.ui.MediaPlayerBridge;
import com.branelor.theme.ThemeColorSource;

/**
 * Shows the player's page in a WebView and hands its "mm-" links to the bridge.
 */
public class MainActivity extends FragmentActivity implements ThemeColorSource {
    private MediaPlayerBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new MediaPlayerBridge();
        bridge.attach(this, webView, this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from navigating; other URLs, and mm- links the
                // bridge declines, load as usual.
                return url.startsWith("mm-")
                        && bridge.handleSchemeUrl(url, MainActivity.this, view, view.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                bridge.refreshState();
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        bridge.release();
        super.onDestroy();
    }

    @Override
    public int getColor(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a colour given by reference arrives resolved, so data holds the
        // colour value itself.
        activity.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }
}
