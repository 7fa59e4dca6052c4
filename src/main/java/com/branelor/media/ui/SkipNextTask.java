package com.branelor.media.ui;

/**
 * Runs skipToNext through the bridge's connect delay.
 */
class SkipNextTask implements Runnable {
    final MediaPlayerBridge player;

    SkipNextTask(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.skipToNext();
    }
}
