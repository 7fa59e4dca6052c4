/*
 * Keeps the bridge's connection fields in step with its MediaBrowser. On connect it builds a
 * controller from the session token, stores its transport controls, registers for updates and
 * pushes the present state to the page; on suspension it drops the controller and controls, so
 * queued tasks that check for controls do nothing.
 */
package com.branelor.media.ui;

import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.branelor.media.MediaUtils;

/**
 * Takes the session's controller when the bridge's browser connects to MediaService.
 */
class BrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
    final MediaPlayerBridge player;

    BrowserConnectionCallback(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void onConnected() {
        this.player.connectState = StateMediaBrowser.CONNECT_STATE_CONNECTED;
        try {
            this.player.mediaController = new MediaControllerCompat(this.player.activity,
                    this.player.mediaBrowser.getSessionToken());
        } catch (RemoteException e) {
            MediaUtils.log(MediaPlayerBridge.LOG_TAG, e.getMessage());
            // connectState still says connected, but transportControls stays null and no callback
            // is registered.
            return;
        }
        this.player.transportControls = this.player.mediaController.getTransportControls();
        this.player.mediaController.registerCallback(this.player.controllerCallback);
        // Read once here because the registered callback reports only later changes.
        this.player.playbackState = this.player.mediaController.getPlaybackState();
        this.player.handlePlaybackState(this.player.playbackState);
        // The service answers with its current state, which reaches the page.
        this.player.sendCustomAction();
    }

    @Override
    public void onConnectionSuspended() {
        this.player.connectState = StateMediaBrowser.CONNECT_STATE_SUSPENDED;
        this.player.mediaController = null;
        this.player.transportControls = null;
    }

    @Override
    public void onConnectionFailed() {
        this.player.connectState = StateMediaBrowser.CONNECT_STATE_DISCONNECTED;
    }
}
