package com.branelor.media.ui;

/**
 * Runs setVolume with the full scheme URL, through the bridge's connect delay.
 */
class SetVolumeTask implements Runnable {
    final MediaPlayerBridge player;
    final String url;

    SetVolumeTask(MediaPlayerBridge player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void run() {
        this.player.setVolume(this.url);
    }
}
