package com.branelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.RecordingWebView.class)
public class MainActivityTest {
    @Test
    public void startShowsThePageAndConnectsTheBridge() {
        TestHost host = new TestHost().launch();
        assertEquals("file:///android_asset/index.html", host.page().getLastLoadedUrl());
        // The connected bridge asked the service for its state: the page has the player's values.
        assertEquals("NONE", host.value("mm_playerState"));
        assertEquals("{}", host.value("mm_queue"));
        assertEquals("100", host.value("mm_volume"));
        // A finished page load gets the queue again.
        int queues = host.history("mm_queue").size();
        host.page().getWebViewClient().onPageFinished(host.webView, host.page().getLastLoadedUrl());
        TestHost.idle();
        assertEquals(queues + 1, host.history("mm_queue").size());
        // The library's accent colour, which tints the notification, is the activity's theme
        // accent.
        assertEquals(host.activity.getColor(host.activity), host.library.getAccentColor());

        // Leaving the page releases the bridge, which unbinds from the service.
        host.activityController.destroy();
        TestHost.idle();
        // Exactly one connection, the bridge's, is unbound.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }
}
