package com.branelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.g;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.branelor.media.MediaService;
import com.branelor.media.model.MusicProvider;
import com.branelor.media.model.MusicRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in tests: an empty shared queue, MediaService registered for bindService, track
 * durations told to ShadowMediaPlayer, and the page's values read from the WebView.
 */
public final class TestHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MusicProvider library = MusicRepository.getInstance().getMusicProvider();
    public final MediaService service;
    public ActivityController<MainActivity> activityController;
    public MainActivity activity;
    public WebView webView;

    public TestHost() {
        // The repository outlives a test: drop earlier tests' queues and observers.
        library.clearObservers();
        library.clearQueue();
        service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaService.class), service.onBind(null));
    }

    /** Launches MainActivity and lets its browser connect. */
    public TestHost launch() {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
        return this;
    }

    /** A controller of the service's session, reached as the bridge reaches it. */
    public g controller() {
        MediaBrowserCompat browser = new MediaBrowserCompat(app,
                new ComponentName(app, MediaService.class), new android.support.v4.media.g(), null);
        browser.a();
        idle();
        return new g(app, browser.d());
    }

    /** The page follows a link, as the WebView would hand it to its client. */
    @SuppressWarnings("deprecation")
    public boolean click(String url) {
        boolean handled = page().getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    public RecordingWebView page() {
        return Shadow.extract(webView);
    }

    /** The values the page was given for key, oldest first. */
    public List<String> history(String key) {
        List<String> values = new ArrayList<>();
        for (String script : page().scripts) {
            if (script.startsWith(key + " = ")) {
                try {
                    String json = script.substring(key.length() + 3, script.length() - 1);
                    values.add(new JSONArray("[" + json + "]").getString(0));
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
        }
        return values;
    }

    public String value(String key) {
        List<String> values = history(key);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** A queue entry whose url ShadowMediaPlayer knows to play for the given seconds. */
    public static String item(String id, int seconds) {
        String url = "http://tracks/" + id + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"artist\":\"Artist " + id
                + "\",\"url\":\"" + url + "\",\"durationInSecs\":" + seconds + "}";
    }

    public static String music(String... items) {
        return "{\"music\":[" + String.join(",", items) + "]}";
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Keeps every script the bridge evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
