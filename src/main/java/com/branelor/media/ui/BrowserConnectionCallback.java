package com.branelor.media.ui;

import android.support.v4.media.g;

/**
 * Takes the session's controller when the bridge's browser connects to MediaService.
 */
class BrowserConnectionCallback extends g {
    final MediaPlayerBridge player;

    BrowserConnectionCallback(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void a() {
        this.player.connectState = MediaPlayerSchemeProcessor$StateMediaBrowser.CONNECT_STATE_CONNECTED;
        this.player.mediaController = new android.support.v4.media.session.g(this.player.activity,
                this.player.mediaBrowser.d());
        this.player.transportControls = this.player.mediaController.a();
        this.player.mediaController.a(this.player.controllerCallback);
        this.player.playbackState = this.player.mediaController.b();
        this.player.handlePlaybackState(this.player.playbackState);
        // The service answers with its current state, which reaches the page.
        this.player.sendCustomAction();
    }

    @Override
    public void b() {
        this.player.connectState = MediaPlayerSchemeProcessor$StateMediaBrowser.CONNECT_STATE_SUSPENDED;
        this.player.mediaController = null;
        this.player.transportControls = null;
    }

    @Override
    public void c() {
        this.player.connectState = MediaPlayerSchemeProcessor$StateMediaBrowser.CONNECT_STATE_DISCONNECTED;
    }
}
