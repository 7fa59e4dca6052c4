/*
 * Builds a test world around a real MediaService and MainActivity. The constructor resets the
 * shared repository and the static session and controller lists, creates the service and registers
 * its binder so the bridge's bindService reaches it; launch then starts the activity and idles the
 * main looper so the browser connects. Shadows play the system's part: each MediaSession and
 * MediaController is recorded as it is built, transport commands are relayed by reflection to the
 * session's callback stub, and session metadata is copied to controllers of the same token.
 */
package com.branelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in tests: an empty shared queue, MediaService registered for bindService, track
 * durations told to ShadowMediaPlayer, the page's values read from the WebView, and the system's
 * media session service (see SessionRelay).
 */
public final class TestHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same provider the service and the bridge use, so a test can fill or inspect the queue
     * directly.
     */
    public final MusicProvider library = MusicRepository.getInstance().getMusicProvider();
    public final MediaService service;
    public ActivityController<MainActivity> activityController;
    public MainActivity activity;
    public WebView webView;

    public TestHost() {
        // The repository outlives a test: drop earlier tests' queues and observers.
        library.clearObservers();
        library.clearQueue();
        // The static lists outlive tests too; clearing them before the service is built makes its
        // session the first one recorded, which mediaButton relies on.
        SESSIONS.clear();
        CONTROLLERS.clear();
        service = Robolectric.buildService(MediaService.class).create().get();
        // bindService for this component is answered with the service's browser binder, the one a
        // real MediaBrowser connection would receive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /** Launches MainActivity and lets its browser connect. */
    public TestHost launch() {
        // setup moves the activity through create, start and resume, so the page is loading and
        // the bridge attached.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Connection callbacks arrive as main-looper posts, so idling lets the browser connect and
        // the first state reach the page.
        idle();
        return this;
    }

    /** A controller of the service's session, reached as the bridge reaches it. */
    public MediaControllerCompat controller() {
        // A second browser with a callback that does nothing; its token is read only after idling,
        // once it has connected.
        MediaBrowserCompat browser = new MediaBrowserCompat(app,
                new ComponentName(app, MediaService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        try {
            return new MediaControllerCompat(app, browser.getSessionToken());
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** A key-down that the system hands to the service's session, as a headset's button would. */
    public void mediaButton(int keyCode) {
        // Only a key-down is sent, since handleMediaButton ignores key-ups; one call toggles
        // playback once.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Goes straight to the first recorded session, as the system routes a hardware button,
        // bypassing any controller; relay puts the caller's package, pid and uid before these
        // arguments.
        relay(SESSIONS.get(0).getSessionToken(), "onMediaButton", ClassParameter.from(Intent.class, button),
                ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        idle();
    }

    /** The page follows a link, as the WebView would hand it to its client. */
    @SuppressWarnings("deprecation")
    public boolean click(String url) {
        // Calls the activity's client as the WebView would for a navigation; true means the bridge
        // took the link.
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
            // The trailing " = " keeps a key from matching a longer key that merely starts with
            // it.
            if (script.startsWith(key + " = ")) {
                try {
                    // Drops the key, the three characters " = " and the final semicolon: mm_volume
                    // = "100"; leaves "100" with its quotes.
                    String json = script.substring(key.length() + 3, script.length() - 1);
                    // Parsing the literal as the only element of an array undoes the quoting that
                    // JSONObject.quote applied.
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
        // Runs the tasks already due on the main looper without moving the clock, so delayed posts
        // stay pending.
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

    /**
     * Sessions and controllers recorded by the shadows below, in creation order; each TestHost
     * clears both.
     */
    static final List<MediaSession> SESSIONS = new ArrayList<>();
    static final List<MediaController> CONTROLLERS = new ArrayList<>();

    /** Calls the session's own callback binder, as the system does for a controller's command. */
    static void relay(MediaSession.Token token, String method, ClassParameter<?>... args) {
        // Stands in for the system's record of who sent the command: this package, pid and uid
        // precede the method's own arguments.
        ClassParameter<?>[] caller = {ClassParameter.from(String.class, "com.branelor"),
                ClassParameter.from(int.class, Process.myPid()), ClassParameter.from(int.class, Process.myUid())};
        ClassParameter<?>[] all = new ClassParameter<?>[caller.length + args.length];
        System.arraycopy(caller, 0, all, 0, caller.length);
        System.arraycopy(args, 0, all, caller.length, args.length);
        for (MediaSession session : SESSIONS) {
            if (session.getSessionToken().equals(token)) {
                // Invokes the named method on the session's private mCbStub by reflection, so the
                // command enters the session where a call from the system would.
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), method, all);
            }
        }
    }

    /**
     * The system's media session service, which Robolectric leaves out: a controller's transport
     * controls reach its session's callback, posted as the framework posts them.
     */
    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class SessionRelay {
        @RealObject
        Object real;

        private void send(String method, ClassParameter<?>... args) {
            // this$0 is the MediaController that encloses these TransportControls, and its token
            // picks the session.
            relay(((MediaController) ReflectionHelpers.getField(real, "this$0")).getSessionToken(), method, args);
        }

        @Implementation
        protected void play() {
            send("onPlay");
        }

        @Implementation
        protected void pause() {
            send("onPause");
        }

        @Implementation
        protected void stop() {
            send("onStop");
        }

        @Implementation
        protected void skipToNext() {
            send("onNext");
        }

        @Implementation
        protected void skipToPrevious() {
            send("onPrevious");
        }

        @Implementation
        protected void seekTo(long position) {
            send("onSeekTo", ClassParameter.from(long.class, position));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send("onPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // Custom actions such as mute, repeat and shuffle reach MediaService's session
            // callback this way.
            send("onCustomAction", ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }

    /** Keeps each session, and hands its metadata to the controllers of its token. */
    @Implements(MediaSession.class)
    public static class RelayedSession extends ShadowMediaSession {
        @RealObject
        MediaSession real;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.add(real);
        }

        MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Kept so a controller built later can start from the current metadata.
            this.metadata = metadata;
            for (MediaController controller : CONTROLLERS) {
                if (controller.getSessionToken().equals(real.getSessionToken())) {
                    ShadowMediaController shadow = Shadow.extract(controller);
                    // Sets the controller's metadata and then fires the callbacks registered on
                    // it, as a real session update would.
                    shadow.setMetadata(metadata);
                    shadow.executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    /** Keeps each controller, so that its session's metadata, now and later, reaches it. */
    @Implements(MediaController.class)
    public static class RelayedController extends ShadowMediaController {
        @RealObject
        MediaController real;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Recorded before the lookup, so later setMetadata calls on its session reach it too.
            CONTROLLERS.add(real);
            for (MediaSession session : SESSIONS) {
                if (session.getSessionToken().equals(token)) {
                    // Copies metadata the session already holds, so a controller made after
                    // setMetadata still sees it; no callback fires for this first value.
                    setMetadata(((RelayedSession) Shadow.extract(session)).metadata);
                }
            }
        }
    }
}
