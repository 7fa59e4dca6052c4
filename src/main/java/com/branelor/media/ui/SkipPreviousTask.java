package com.branelor.media.ui;

/**
 * Runs skipToPrevious through the bridge's connect delay.
 */
class SkipPreviousTask implements Runnable {
    final MediaPlayerBridge player;

    SkipPreviousTask(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.skipToPrevious();
    }
}
