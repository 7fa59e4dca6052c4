/*
 * Receives the media session's transport controls and custom actions and forwards them to the
 * controller and to its queue, player and host through package-private fields. Play needs a
 * playable current item, play-from-id selects first and then plays, and skips go through
 * handleResult. Every custom action ends by republishing the state.
 */
package com.branelor.media.playback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.branelor.App;
import com.branelor.media.MediaUtils;

public class SessionCallback extends MediaSessionCompat.Callback {
    final MediaSessionController controller;

    SessionCallback(MediaSessionController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onPlay() {
        // Metadata is sent before playback starts, so clients see the track that is about to play.
        if (controller.queue.hasCurrentItem()) {
            controller.queue.updateCurrentMetadata();
            controller.playCurrent();
        } else {
            // nothing playable in the queue
            controller.stopWithFlag("Cannot play", true);
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        // The urlId extra becomes the queue's byUrl argument, and reads false when absent.
        controller.queue.selectAndUpdate(mediaId, extras != null && extras.getBoolean("urlId"));
        controller.playCurrent();
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // The host gets the button first; the default handling runs only when the host returns
        // false.
        return controller.host.handleMediaButton(mediaButtonEvent) || super.onMediaButtonEvent(mediaButtonEvent);
    }

    @Override
    public void onPause() {
        controller.pausePlayback();
    }

    @Override
    public void onSeekTo(long pos) {
        controller.player.seekTo(pos);
    }

    @Override
    public void onSkipToNext() {
        // connected false makes repeat-one still move on to the next track.
        controller.handleResult(1, "Cannot skip to next", false);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // A controller may send an action with no extras; its values then read as absent.
        if (extras == null) extras = new Bundle();
        // Action names come from MediaUtils for the app context and are compared in order; the
        // first match wins.
        if (MediaUtils.getActionMute(App.getAppContext()).equals(action)) {
            controller.player.mute();
        } else if (MediaUtils.getActionUnmute(App.getAppContext()).equals(action)) {
            controller.player.unmute();
        } else if (MediaUtils.getActionToggleMute(App.getAppContext()).equals(action)) {
            controller.player.toggleMute();
        } else if (MediaUtils.getActionSetVolume(App.getAppContext()).equals(action)) {
            // A volume change also republishes the current metadata.
            controller.player.setVolumeFromBundle(extras);
            controller.queue.updateCurrentMetadata();
        } else if (MediaUtils.getActionRefreshState(App.getAppContext()).equals(action)) {
            controller.updateState(null);
        } else if (MediaUtils.getActionRepeat(App.getAppContext()).equals(action)) {
            int val;
            // Unknown or missing values fall back to 0 (off) for repeat, shuffle and details
            // alike.
            switch (extras.getInt("KEY_STATE_REPEAT", -1)) {
                case 1:
                    val = 1;
                    break;
                case 2:
                    val = 2;
                    break;
                default:
                    val = 0;
                    break;
            }
            controller.queue.setRepeatMode(val);
        } else if (MediaUtils.getActionShuffle(App.getAppContext()).equals(action)) {
            int val;
            switch (extras.getInt("KEY_STATE_SHUFFLE", -1)) {
                case 1:
                    val = 1;
                    break;
                default:
                    val = 0;
                    break;
            }
            controller.queue.setShuffleMode(val);
        } else if (MediaUtils.getActionTrackDetails(App.getAppContext()).equals(action)) {
            int details;
            switch (extras.getInt("KEY_STATE_TRACK_DETAILS", -1)) {
                case 1:
                    details = 1;
                    break;
                default:
                    details = 0;
                    break;
            }
            // Details mode 1 hides the title, album, artist and art in the queue's published
            // metadata.
            controller.queue.setTrackDetails(details);
            controller.host.setTrackDetails(details);
            controller.queue.updateCurrentMetadata();       // To reset metadata
        } else {
            MediaUtils.log(MediaSessionController.TAG, "Unsupported action: " + action);
        }
        // Runs after every branch, including unsupported actions, so the published extras reflect
        // the new modes.
        controller.updateState(null);
    }

    @Override
    public void onSkipToPrevious() {
        long pos = controller.player.getPosition();
        // Example: at 4500 ms, seconds is 4 and the track restarts; at 3999 ms, it is 3 and
        // playback moves back one track.
        int seconds = (int) (pos / 1000);
        // Past the first seconds of a track, restart it instead of going to the previous one.
        if (seconds != -1 && seconds > 3) {
            controller.player.seekTo(0);
        } else {
            controller.handleResult(-1, "Cannot skip to previous", false);
        }
    }

    @Override
    public void onStop() {
        // A null message publishes no error, and false is passed to setPlaybackAvailable.
        controller.stopWithMessage(null);
    }
}
