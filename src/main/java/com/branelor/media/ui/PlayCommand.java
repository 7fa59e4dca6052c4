/*
 * Defers playFromJson with the full mm-play command string so that it can run through runDelayed.
 */
package com.branelor.media.ui;

class PlayCommand implements Runnable {
    final MediaPlayerBridge player;
    final String url;

    PlayCommand(MediaPlayerBridge player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void run() {
        this.player.playFromJson(this.url);
    }
}
