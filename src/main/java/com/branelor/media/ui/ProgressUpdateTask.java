/*
 * Estimates the position from the bridge's last stored state and writes it to mm_ElapsedTime; with
 * no state, or one not playing, nothing is written.
 */
package com.branelor.media.ui;

import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Sets the page's elapsed time, in whole seconds, while the player plays.
 */
class ProgressUpdateTask implements Runnable {
    final MediaPlayerBridge player;

    ProgressUpdateTask(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void run() {
        PlaybackStateCompat state = this.player.playbackState;
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Position 30000 ms stamped 2500 ms ago at speed 1.0 gives 32500, shown as 32.
            long position = state.getPosition() + (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
            this.player.evaluateInWebView("mm_ElapsedTime", String.valueOf(position / 1000));
        }
    }
}
