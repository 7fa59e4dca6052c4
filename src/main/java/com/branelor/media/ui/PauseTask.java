package com.branelor.media.ui;

/**
 * Runs pause through the bridge's connect delay.
 */
class PauseTask implements Runnable {
    final MediaPlayerBridge player;

    PauseTask(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.pause();
    }
}
