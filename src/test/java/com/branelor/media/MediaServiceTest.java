/*
 * Exercises the media service end to end through a MediaControllerCompat taken from a fresh
 * TestHost. Each test fills host.library's queue and sends transport controls or custom actions.
 * It then drains the main looper with idle or idleFor and reads the controller's playback state
 * and metadata. Robolectric shadows stand in for the platform: ShadowMediaPlayer instances are
 * captured through a create listener to read volumes, and the shadow AudioManager hands back the
 * registered focus listener so focus changes can be fed by hand. The shadow application records
 * started service intents. Several commands can be sent before one drain, so a test can check what
 * their order does.
 */
package com.branelor.media;

import static com.branelor.TestHost.idle;
import static com.branelor.TestHost.idleFor;
import static com.branelor.TestHost.item;
import static com.branelor.TestHost.music;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.branelor.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** MediaService as it joins the session, queue, player and controller, driven through a controller. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    /**
     * Holds the PNG written by the artwork test; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per test method, so each test gets its own host, library,
     * service and controller.
     */
    private final TestHost host = new TestHost();
    private final MediaControllerCompat controller = host.controller();
    /**
     * Initialised after controller, which it is taken from; field order matters here.
     */
    private final MediaControllerCompat.TransportControls controls = controller.getTransportControls();

    private int state() {
        return controller.getPlaybackState().getState();
    }

    private String playing() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    @Test
    public void playAdvancesOnCompletionAndStopsAtTheEnd() {
        // Set before play so that the foreground notification built for the first track carries
        // this color.
        host.library.setAccentColor(0xFF336699);
        // Two items of 2 seconds each; item's second argument is a duration in seconds, as
        // MusicProviderTest shows 60 becoming 60000 ms.
        host.library.importQueue(music(item("1", 2), item("2", 2)));
        controls.play();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("1|http://tracks/1.mp3", playing());
        // The notification from the service's last startForeground call, read through its shadow.
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals(0xFF336699, notification.color);
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));

        // 2500 ms passes the end of the 2-second first track, so completion moves on to track 2. A
        // further 2500 ms ends track 2, and with nothing after it playback stops.
        idleFor(2500);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("2|http://tracks/2.mp3", playing());
        idleFor(2500);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // Running off the end of the queue reports STOPPED with this message rather than the error
        // state.
        assertEquals("Sorry, this playlist is empty.", controller.getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void anEmptyQueueCannotPlayAndRepeatOneReplays() {
        // Nothing has been imported, so play has no track and ends in STATE_ERROR with "Cannot
        // play".
        controls.play();
        idle();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());
        assertEquals("Cannot play", controller.getPlaybackState().getErrorMessage().toString());

        controls.sendCustomAction(MediaUtils.getActionRepeat(host.app), null);   // no extras: repeat off
        idle();
        // The repeat mode is read back from the extras of the first custom action under mm_repeat.
        assertEquals("0", controller.getPlaybackState().getCustomActions().get(0).getExtras().getString("mm_repeat"));
        Bundle extras = new Bundle();
        extras.putInt("KEY_STATE_REPEAT", 2);
        controls.sendCustomAction(MediaUtils.getActionRepeat(host.app), extras);
        host.library.importQueue(music(item("1", 2), item("2", 2)));
        controls.play();
        idle();
        // 2500 ms is past the end of track 1. Under repeat mode 2, playback stays on track 1
        // instead of moving to track 2.
        idleFor(2500);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("1|http://tracks/1.mp3", playing());
    }

    @Test
    public void noisyOutputFocusLossAndDuckingAdjustPlayback() {
        // Each MediaPlayer shadow is kept as it is created; index 0 is the player for the single
        // track.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.library.importQueue(music(item("1", 60)));
        controls.play();
        idle();

        // Headphones out: NoisyReceiver asks MediaService to pause.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // NoisyReceiver starts the service with a command intent. Robolectric only records started
        // services, so the last one is taken and delivered to onStartCommand by hand.
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        Intent command = started.get(started.size() - 1);
        assertEquals("CMD_PAUSE", command.getStringExtra("CMD_NAME"));
        host.service.onStartCommand(command, 0, 1);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        controls.play();
        idle();
        AudioManager.OnAudioFocusChangeListener focus = focus();
        // Ducking keeps playing at left volume 0.2. A transient loss pauses. Regaining focus
        // resumes and restores volume 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(0.2f, players.get(0).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(1.0f, players.get(0).getLeftVolume(), 0.001f);
    }

    /**
     * Returns the listener of the last focus request seen by the shadow AudioManager; callers
     * fetch it after play so it matches the current request.
     */
    private AudioManager.OnAudioFocusChangeListener focus() {
        return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
    }

    @Test
    public void pauseOrStopCancelsAPendingStart() {
        host.library.importQueue(music(item("1", 60)));
        controls.play();
        controls.pause();   // paused while the track is still buffering
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // Second case: a pause by the user while focus is transiently lost must hold, so the later
        // focus gain does not resume playback.
        controls.play();
        idle();
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        controls.pause();   // paused by the user while focus is away
        idle();
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // Third case: stop, play and stop again before any drain, then pause. The state stays
        // STOPPED, so a pause after a stop does not become PAUSED.
        controls.stop();
        controls.play();
        controls.stop();   // stopped while buffering: nothing is left playing to pause
        controls.pause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void muteHoldsThroughDuckingAndADuckedStopGivesUpFocus() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.library.importQueue(music(item("1", 60)));
        // Mute is sent before any MediaPlayer exists. The first player still starts at volume 0,
        // so the mute is kept and applied once the player is created.
        controls.sendCustomAction(MediaUtils.getActionMute(host.app), new Bundle());   // before any player exists
        controls.play();
        idle();
        assertEquals(0f, players.get(0).getLeftVolume(), 0.001f);
        AudioManager.OnAudioFocusChangeListener focus = focus();
        // While muted, a duck leaves the volume at 0 rather than raising it to the duck level of
        // 0.2.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0f, players.get(0).getLeftVolume(), 0.001f);

        controls.stop();
        idle();
        // Stopping abandons focus with the same listener that requested it.
        assertEquals(focus, shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
        // A duck that arrives after the player is gone changes nothing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());

        // A volume set while muted and stopped ends mute, as it does while playing.
        Bundle volume = new Bundle();
        // KEY_SET_VOLUME 100 maps to player volume 1.0. The value is checked on players.get(1),
        // the player made by the play after the stop.
        volume.putInt("KEY_SET_VOLUME", 100);
        controls.sendCustomAction(MediaUtils.getActionSetVolume(host.app), volume);
        controls.play();
        idle();
        // The mute flag lives in the extras of the first custom action.
        assertFalse(controller.getPlaybackState().getCustomActions().get(0).getExtras().getBoolean("KEY_STATE_MUTE"));
        assertEquals(1f, players.get(1).getLeftVolume(), 0.001f);
    }

    @Test
    public void mediaButtonsGoToTheServiceFirstThenTheDefault() {
        // host.mediaButton delivers key events. HEADSETHOOK starts playback, PLAY_PAUSE pauses it,
        // and NEXT moves to item 2.
        host.library.importQueue(music(item("1", 60), item("2", 60)));
        host.mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("2|http://tracks/2.mp3", playing());
    }

    @Test
    public void addingOrRemovingAnotherItemKeepsTheCurrentTrack() {
        host.library.addItemToQueue(item("1", 60));
        controls.play();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        host.library.addItemToQueue(item("2", 60));
        host.library.addItemToQueue(item("3", 60));
        // Removal by a JSON object carrying only an id. Item 3 is not the current track, so
        // playback stays on track 1.
        host.library.removeItemFromQueue("{\"id\":\"3\"}");
        controls.pause();
        // Pause then play resumes track 1, showing that the current position in the queue survived
        // the adds and the removal.
        controls.play();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("1|http://tracks/1.mp3", playing());
        controls.skipToNext();
        idle();
        assertEquals("2|http://tracks/2.mp3", playing());
        // Playing id "1" with null extras jumps back from track 2 to track 1.
        controls.playFromMediaId("1", null);   // play by id, with no extras
        idle();
        assertEquals("1|http://tracks/1.mp3", playing());

        Bundle shuffle = new Bundle();
        // With shuffle on, the first of six tracks is not known in advance. The test records
        // whichever plays and checks that adding item 10 does not change it.
        shuffle.putInt("KEY_STATE_SHUFFLE", 1);
        controls.sendCustomAction(MediaUtils.getActionShuffle(host.app), shuffle);
        idle();
        host.library.importQueue(music(item("4", 60), item("5", 60), item("6", 60), item("7", 60),
                item("8", 60), item("9", 60)));
        controls.play();
        idle();
        String current = playing();
        host.library.addItemToQueue(item("10", 60));
        controls.pause();
        controls.play();
        idle();
        assertEquals(current, playing());
    }

    @Test
    public void removingTheCurrentItemAdvances() {
        host.library.importQueue(music(item("1", 60), item("2", 60)));
        controls.play();
        idle();
        // Removing the track that is playing moves on to item 2 and keeps playing.
        host.library.removeItemFromQueue("{\"id\":\"1\"}");
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("2|http://tracks/2.mp3", playing());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), draining the main looper each time.
     * This waits for work that finishes on another thread. It returns quietly on timeout, leaving
     * the caller's assertion to report the failure.
     */
    private void awaitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 100 && !done.getAsBoolean(); tries++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void artworkIsLoadedAsTheCurrentTracksArt() throws Exception {
        // Writes a real 4×4 PNG so the loader gets a decodable file URL.
        File art = folder.newFile("art.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String artUrl = art.toURI().toString();
        String track = item("1", 60);
        // Splices an "artwork" field into the item's JSON by dropping its closing brace. This
        // relies on item returning an object string ending in "}".
        track = track.substring(0, track.length() - 1) + ",\"artwork\":\"" + artUrl + "\"}";
        host.library.importQueue(music(track));
        controls.play();
        idle();
        awaitMain(() -> controller.getMetadata().getDescription().getIconBitmap() != null);
        assertNotNull(controller.getMetadata().getDescription().getIconBitmap());

        // A url that does not load gives no call; the loader works in order.
        List<String> loaded = new ArrayList<>();
        // The missing url is requested first and never calls back. The valid url requested after
        // it does call back, so loaded ends up holding only artUrl.
        ArtworkLoader.getInstance().fetch(artUrl + ".missing", (url, bitmap) -> loaded.add(url));
        ArtworkLoader.getInstance().fetch(artUrl, (url, bitmap) -> loaded.add(url));
        awaitMain(() -> !loaded.isEmpty());
        assertEquals(List.of(artUrl), loaded);
    }
}
