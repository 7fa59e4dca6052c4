/*
 * Drives MediaPlayerBridge by handing mm- links to the launched MainActivity's WebViewClient
 * through host.click, with TestHost.RecordingWebView as the WebView shadow. It reads what was
 * published to the page through host.value for the latest value and host.history for every value
 * of keys such as mm_queue and mm_playerState. The queue is published as URL-encoded JSON and
 * decoded by queueIds. Timed behaviour, such as elapsed seconds and the restart on previous, is
 * driven by advancing the clock with idleFor.
 */
package com.branelor.media.ui;

import static com.branelor.TestHost.item;
import static com.branelor.TestHost.music;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;

import com.branelor.TestHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/** Each mm- link handed to MainActivity's WebViewClient, as the WebView would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.RecordingWebView.class)
public class MediaPlayerBridgeTest {
    private final TestHost host = new TestHost().launch();

    /**
     * Lists the ids of the published queue in order. An empty queue is published as "{}", which
     * has no music array, so it is handled before parsing.
     */
    private List<String> queueIds() throws Exception {
        List<String> ids = new ArrayList<>();
        String queue = host.value("mm_queue");
        if (!"{}".equals(queue)) {
            JSONArray music = new JSONObject(URLDecoder.decode(queue, "UTF-8")).getJSONArray("music");
            for (int index = 0; index < music.length(); index++) {
                ids.add(music.getJSONObject(index).getString("id"));
            }
        }
        return ids;
    }

    @Test
    public void queueLinksChangeTheQueueAndThePageSeesIt() throws Exception {
        assertTrue(host.click("mm-addtoqueue://json://" + item("1", 60)));
        // Adding item 1 a second time is ignored, so the ids stay 1, 2, 3.
        host.click("mm-addtoqueue://json://" + item("1", 60));
        host.click("mm-additemstoqueue://json://" + music(item("2", 60), item("3", 60)));
        assertEquals(List.of("1", "2", "3"), queueIds());

        // The number of queue publications before the malformed links. The same count afterwards
        // shows none of them published, and the library still holds 3 items.
        int published = host.history("mm_queue").size();
        host.click("mm-additemstoqueue://json://{\"music\":[");
        host.click("mm-addtoqueue://json://{\"id\":");
        host.click("mm-remfromqueue://json://{\"id\":");
        assertEquals(published, host.history("mm_queue").size());
        assertEquals(3, host.library.getQueue().size());

        host.click("mm-remfromqueue://json://{\"id\":\"2\"}");
        host.click("mm-remfromqueue://json://{\"url\":\"http://tracks/3.mp3\"}");
        assertEquals(List.of("1"), queueIds());

        // Clearing empties the queue and also publishes "Queue is clear" as the error description.
        host.click("mm-clearqueue://");
        assertEquals(List.of(), queueIds());
        assertEquals("Queue is clear", host.value("mm_errorDescription"));
    }

    @Test
    public void playPauseToggleAndStopReachThePage() throws Exception {
        // With an empty queue, play publishes ERROR and "Cannot play", as the service reports.
        host.click("mm-play://");
        assertEquals("ERROR", host.value("mm_playerState"));
        assertEquals("Cannot play", host.value("mm_errorDescription"));

        host.click("mm-additemstoqueue://json://" + music(item("1", 200), item("2", 180)));
        host.click("mm-play://json://{\"id\":\"2\"}");
        List<String> states = host.history("mm_playerState");
        // Playing item 2 publishes BUFFERING then PLAY as its last two states, and its 180-second
        // duration as "180".
        assertEquals(List.of("BUFFERING", "PLAY"), states.subList(states.size() - 2, states.size()));
        assertEquals("http://tracks/2.mp3", host.value("mm_currentTrack"));
        assertEquals("180", host.value("mm_currentTrackDuration"));

        // The progress timer reports the seconds played.
        TestHost.idleFor(5000);
        // After the clock is advanced 5000 ms, the published elapsed time should read "5". The
        // loop polls up to 40 times, 100 ms apart, in case the update arrives from another thread.
        for (int tries = 0; tries < 40 && !"5".equals(host.value("mm_ElapsedTime")); tries++) {
            Thread.sleep(100);
            TestHost.idle();
        }
        assertEquals("5", host.value("mm_ElapsedTime"));

        host.click("mm-pause://");
        assertEquals("PAUSE", host.value("mm_playerState"));
        // toggleplay flips between PLAY and PAUSE on each click.
        host.click("mm-toggleplay://");
        assertEquals("PLAY", host.value("mm_playerState"));
        host.click("mm-toggleplay://");
        assertEquals("PAUSE", host.value("mm_playerState"));
        // Play by url picks item 1 even while paused on item 2.
        host.click("mm-play://json://{\"url\":\"http://tracks/1.mp3\"}");
        assertEquals("http://tracks/1.mp3", host.value("mm_currentTrack"));
        host.click("mm-stop://");
        assertEquals("STOP", host.value("mm_playerState"));
    }

    @Test
    public void nextAndPreviousMoveThroughTheQueue() {
        host.click("mm-additemstoqueue://json://" + music(item("1", 60), item("2", 60), item("3", 60)));
        host.click("mm-play://json://{\"id\":\"1\"}");
        // Within three seconds of a track's start, next then prev returns to the earlier track.
        host.click("mm-next://");
        assertEquals("http://tracks/2.mp3", host.value("mm_currentTrack"));
        host.click("mm-prev://");
        assertEquals("http://tracks/1.mp3", host.value("mm_currentTrack"));

        // Past three seconds, previous restarts the track.
        host.click("mm-next://");
        // 5000 ms puts track 2 past the three-second mark, so prev stays on track 2 and resets its
        // position to 0.
        TestHost.idleFor(5000);
        host.click("mm-prev://");
        assertEquals("http://tracks/2.mp3", host.value("mm_currentTrack"));
        assertEquals(0, host.controller().getPlaybackState().getPosition());
    }

    @Test
    public void volumeMuteAndModesReachThePage() {
        // 150 is clamped to 100. The empty value after 40 shows a toast instead.
        host.click("mm-volume://150");
        assertEquals("100", host.value("mm_volume"));
        host.click("mm-volume://40");
        assertEquals("40", host.value("mm_volume"));
        host.click("mm-volume://");
        assertEquals("Invalid input parameters", ShadowToast.getTextOfLatestToast());

        host.click("mm-mute://");
        assertEquals("true", host.value("mm_mute"));
        // togglemute flips the flag. After toggling back to true, unmute leaves it false.
        host.click("mm-togglemute://");
        assertEquals("false", host.value("mm_mute"));
        host.click("mm-togglemute://");
        host.click("mm-unmute://");
        assertEquals("false", host.value("mm_mute"));

        host.click("mm-repeat://2");
        assertEquals("2", host.value("mm_repeat"));
        host.click("mm-shuffle://1");
        assertEquals("1", host.value("mm_shuffle"));

        host.click("mm-additemstoqueue://json://" + music(item("1", 60)));
        // Hide-details 1, with an item queued, replaces the metadata title with "Now playing".
        host.click("mm-hide-details://1");
        assertEquals("1", host.value("mm_hide_details"));
        assertEquals("Now playing",
                host.controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void scrubSeeksToAPercentOfTheTrack() {
        host.click("mm-additemstoqueue://json://" + music(item("1", 200)));
        host.click("mm-play://json://{\"id\":\"1\"}");
        // 25 percent of a 200-second track: 0.25 × 200 s = 50 s, a position of 50000 ms.
        host.click("mm-scrub://25");
        assertEquals(50000, host.controller().getPlaybackState().getPosition());
    }
}
