package com.branelor.media.ui;

/**
 * Runs scrubTo with the full scheme URL, through the bridge's connect delay.
 */
class ScrubTask implements Runnable {
    final MediaPlayerBridge player;
    final String url;

    ScrubTask(MediaPlayerBridge player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void run() {
        this.player.scrubTo(this.url);
    }
}
