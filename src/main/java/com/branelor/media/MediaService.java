/*
 * Runs the media session that the page's bridge reaches through a MediaBrowser. onCreate builds
 * the chain in order: the session and its token, the shared MusicProvider, a PlayQueue that
 * observes it, LocalPlayback, and a MediaSessionController that takes both the player's callbacks
 * and the session's commands. The controller reports back through the SessionHost methods here,
 * which publish state and start or stop the foreground notification, while the queue reports
 * through the PlaybackListener methods, which set the session's metadata.
 */
package com.branelor.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.branelor.MainActivity;
import com.branelor.R;
import com.branelor.media.model.MusicProvider;
import com.branelor.media.model.MusicRepository;
import com.branelor.media.playback.LocalPlayback;
import com.branelor.media.playback.MediaSessionController;
import com.branelor.media.playback.PlayQueue;
import com.branelor.media.playback.PlaybackListener;
import com.branelor.media.playback.SessionHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the media session and joins the queue, the player and the controller to it; shows the
 * playback notification while it plays.
 */
public class MediaService extends MediaBrowserServiceCompat implements SessionHost, PlaybackListener {
    private static final String TAG = MediaService.class.getSimpleName();
    private static final String CHANNEL_ID = "media_playback";
    private static final int NOTIFICATION_ID = 1;

    private MediaSessionCompat session;
    private MusicProvider library;
    private PlayQueue queue;
    private LocalPlayback playback;
    private MediaSessionController controller;
    /**
     * Track-details mode sent by the page; with 1 the notification shows only the title, with no
     * subtitle or artwork.
     */
    private int trackDetails = 0;
    /**
     * True while the service is in the foreground with its notification, so a metadata change
     * rebuilds it; cleared whenever foreground stops.
     */
    private boolean notificationShown;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, TAG);
        setSessionToken(session.getSessionToken());
        library = MusicRepository.getInstance().getMusicProvider();
        queue = new PlayQueue(library, this);
        // The queue observes the provider so the page's changes to the shared library reach it;
        // onDestroy removes it again, since the repository outlives the service.
        library.addObserver(queue);
        playback = new LocalPlayback(this, library);
        controller = new MediaSessionController(queue, playback, this);
        playback.setCallback(controller);
        session.setCallback(controller.getSessionCallback());
        controller.updateState(null);
    }

    /** Any client may connect: it comes for the session, and the browsable tree is empty. */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(TAG, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NoisyReceiver sends CMD_PAUSE when the audio output is about to become noisy.
        if (intent != null && MediaUtils.getActionMediaCommand(this).equals(intent.getAction())
                && "CMD_PAUSE".equals(intent.getStringExtra("CMD_NAME"))) {
            // Only the media-command action with CMD_NAME set to CMD_PAUSE pauses; other starts,
            // such as the action-less one from onPlaybackStarting, do nothing here.
            controller.pausePlayback();
        }
        // If the system kills the service it is not recreated unless start requests are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the player with no listener callbacks, so nothing is published to a session about
        // to be released.
        playback.stop(false);
        library.deleteObserver(queue);
        session.release();
        super.onDestroy();
    }

    @Override
    public void setTrackDetails(int detailsAsTitle) {
        trackDetails = detailsAsTitle;
    }

    @Override
    public void publishPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state);
    }

    @Override
    public void setPlaybackAvailable(boolean value) {
        // false removes the notification as foreground ends, true leaves it showing but
        // dismissible; either way the service is no longer foreground, hence the flag is cleared.
        stopForeground(!value);
        notificationShown = false;
    }

    /**
     * Play-pause and headset-hook key-downs toggle playback here; other keys get the default
     * handling.
     */
    @Override
    public boolean handleMediaButton(Intent mediaButtonEvent) {
        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Key-ups are ignored, so one press, which sends a down and then an up, toggles only once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN
                || (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK)) {
            return false;
        }
        if (playback.isPlaying()) {
            // Goes through the session callback, the same path a client's pause or play takes,
            // instead of calling the player directly.
            controller.getSessionCallback().onPause();
        } else {
            controller.getSessionCallback().onPlay();
        }
        return true;
    }

    @Override
    public void onPlaybackStarting() {
        session.setActive(true);
        // Started as well as bound, so that playback outlives the page.
        startService(new Intent(this, MediaService.class));
    }

    @Override
    public void showNotification() {
        Notification.Builder builder;
        // Channels exist from API 26; creating one with an existing id does not add a second, so
        // this may run on each rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.media_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE keeps the intent from being
        // filled in by whoever sends it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setColor(library.getAccentColor())
                .setContentIntent(contentIntent)
                .setStyle(new Notification.MediaStyle())
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Reads back what the session holds, which is why onMetadataChanged sets the metadata
        // before rebuilding.
        MediaMetadataCompat metadata = session.getController().getMetadata();
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle());
            if (trackDetails != 1) {
                builder.setContentText(description.getSubtitle()).setLargeIcon(description.getIconBitmap());
            }
        }
        // Posting again with the same id replaces the shown notification rather than adding one.
        startForeground(NOTIFICATION_ID, builder.build());
        notificationShown = true;
    }

    @Override
    public void hideNotification() {
        stopForeground(true);
        notificationShown = false;
    }

    @Override
    public void onQueueEmpty() {
        session.setMetadata(null);
    }

    @Override
    public void onPositionChanged(int index) {
        MediaUtils.log(TAG, "onPositionChanged ", String.valueOf(index));
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        session.setMetadata(metadata);
        // Only a notification already shown is rebuilt; otherwise the new metadata appears when
        // showNotification is next called.
        if (notificationShown) {
            showNotification();
        }
    }

    @Override
    public void onErrorMessage(String message) {
        controller.stopWithMessage(message);
    }
}
