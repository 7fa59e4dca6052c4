package com.branelor.media.ui;

/**
 * Runs togglePlayPause through the bridge's connect delay.
 */
class TogglePlayTask implements Runnable {
    final MediaPlayerBridge player;

    TogglePlayTask(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.togglePlayPause();
    }
}
