package com.branelor.media.ui;

/**
 * Runs stop through the bridge's connect delay.
 */
class StopTask implements Runnable {
    final MediaPlayerBridge player;

    StopTask(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.stop();
    }
}
