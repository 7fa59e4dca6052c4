/*
 * Translates player and queue events into media-session state. Player callbacks arrive through the
 * PlaybackObserver methods and become a PlaybackStateCompat that the host publishes. Track ends
 * and skips go through handleResult, which asks the queue to move and then plays, stops or does
 * nothing. The constructor hands itself to the queue, so queue edits can advance playback, and
 * builds the SessionCallback that receives transport controls. Every stop path resets the queue to
 * index 0, stops the player, then publishes.
 */
package com.branelor.media.playback;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class MediaSessionController implements PlaybackObserver {
    static final String TAG = MediaSessionController.class.getSimpleName();
    PlayQueue queue;
    PlayerControls player;
    SessionHost host;

    /**
     * Created once and returned to the host by getSessionCallback; it reads this controller's
     * package-private fields directly.
     */
    private SessionCallback callback;

    public MediaSessionController(PlayQueue queue, PlayerControls player, SessionHost host) {
        this.queue = queue;
        this.queue.setPlayerControls(this);
        this.player = player;
        this.host = host;
        this.callback = new SessionCallback(this);
    }

    private void stopWithCode(String error, int reason) {
        stopWithResult(error, false, reason);
    }

    void stopWithFlag(String error, boolean showNotification) {
        stopWithResult(error, showNotification, -1);
    }

    /**
     * player.stop(true) lets the player report STOPPED to its observer before this method
     * publishes the state that carries the error and reason.
     */
    private void stopWithResult(String error, boolean showNotification, int reason) {
        queue.setIndex(0);
        player.stop(true);
        host.setPlaybackAvailable(showNotification);
        publishWithCode(error, reason);
    }

    private void publishWithCode(String error, int reason) {
        publishState(error, false, reason);
    }

    private void publishState(String error, boolean stopPlayback, int reason) {
        // The position stays PLAYBACK_POSITION_UNKNOWN for a player that reports no seek support.
        long currentPosition = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (player != null && player.supportsSeek()) {
            currentPosition = player.getPosition();
        }
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(getAvailableActions());

        int state = player.getPlaybackState();

        // Any error turns the state into ERROR, except reason 55, which publishes STOPPED with the
        // message; -1 is passed where no code applies.
        if (error != null) {
            stateBuilder.setErrorMessage(error);
            // 55: the playlist is empty
            state = reason == 55 ?
                    PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_ERROR;
        }
        if (stopPlayback) {
            state = PlaybackStateCompat.STATE_NONE;
        }
        PlaybackStateCompat.CustomAction.Builder actionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                "MUSIC_SERVICE_CUSTOM_ACTION", "MUSIC_SERVICE_CUSTOM_ACTION_NAME", 33);
        // The player's extras are extended with the queue's repeat, shuffle and details modes, as
        // strings, and travel in the custom action's extras.
        Bundle extras = player.getPlaybackExtras();
        extras.putString("mm_repeat", String.valueOf(queue.getRepeatMode()));
        extras.putString("mm_shuffle", String.valueOf(queue.getShuffleMode()));
        extras.putString("mm_hide_details", String.valueOf(queue.getTrackDetailsMode()));
        actionBuilder.setExtras(extras);
        stateBuilder.addCustomAction(actionBuilder.build());
        // Speed 1.0 and the elapsedRealtime timestamp let clients extrapolate the position while
        // playing.
        stateBuilder.setState(state, currentPosition, 1.0f, SystemClock.elapsedRealtime());
        MediaSessionCompat.QueueItem track = queue.getCurrentItem();
        if (track != null)
            stateBuilder.setActiveQueueItemId(track.getQueueId());
        host.publishPlaybackState(stateBuilder.build());
        // Only PLAYING and PAUSED show the notification; other states leave it as it is.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            host.showNotification();
        }
    }

    /**
     * @return the bit mask of actions that are enabled in the playback state,
     * depending on whether playback is ongoing.
     */
    private long getAvailableActions() {
        long enabledActions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (player.isPlaying()) {
            enabledActions |= PlaybackStateCompat.ACTION_PAUSE;
        } else {
            enabledActions |= PlaybackStateCompat.ACTION_PLAY;
        }
        return enabledActions;
    }

    @Override
    public void onPlaybackCompleted() {
        // Completion advances one track with connected true, so repeat-one replays the same index.
        handleResult(1, null, true);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        updateState(null);
    }

    @Override
    public void onPlaybackError(String error) {
        updateState(error);
    }

    /**
     * Example: with a queue of 3 at index 2 and repeat off, direction 1 wraps to 0 and returns 55,
     * so playback stops with the empty-playlist message. A 44 result passes errorMessage along,
     * which is null on completion.
     */
    void handleResult(int direction, String errorMessage, boolean connected) {
        switch (queue.moveIndex(direction, connected)) {
            case 33:    // index changed
                playCurrent();
                queue.updateCurrentMetadata();
                break;
            case 44:    // index is not playable
                stopWithMessage(errorMessage);
                break;
            case 55:    // end of the list
                stopWithCode("Sorry, this playlist is empty.", 55);
                break;
            default:
                break;
        }
    }

    public SessionCallback getSessionCallback() {
        return callback;
    }

    public void stopWithMessage(String message) {
        stopWithResult(message, false, -1);
    }

    /**
     * Does nothing when the queue has no playable current item.
     */
    public void playCurrent() {
        MediaSessionCompat.QueueItem item = queue.getCurrentItem();
        if (item != null) {
            host.onPlaybackStarting();
            player.play(item);
        }
    }

    public void updateState(String error) {
        publishState(error, false, -1);
    }

    /**
     * The notification is hidden even when the player was not playing.
     */
    public void pausePlayback() {
        if (player.isPlaying()) {
            player.pause();
        }
        host.hideNotification();
    }

    /**
     * Unlike the stop paths, this keeps the queue index.
     */
    public void resetPlayback() {
        player.stop(true);
        updateState(null);
    }
}
