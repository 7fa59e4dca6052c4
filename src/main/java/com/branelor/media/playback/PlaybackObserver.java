package com.branelor.media.playback;

/**
 * Receives the player's completion, state changes and errors.
 */
public interface PlaybackObserver {
    void onPlaybackCompleted();

    void onPlaybackStateChanged(int state);

    /**
     * The error arrives as text, not as an exception or a code.
     */
    void onPlaybackError(String error);
}
