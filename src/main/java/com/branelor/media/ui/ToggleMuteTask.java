/*
 * Asks the session to flip mute with the package-scoped toggle action; with no transport controls,
 * as before connecting or after a suspension, the request is dropped.
 */
package com.branelor.media.ui;

import android.os.Bundle;

import com.branelor.App;
import com.branelor.media.MediaUtils;

/**
 * Sends the toggle-mute custom action once the bridge is connected.
 */
class ToggleMuteTask implements Runnable {
    final MediaPlayerBridge player;

    ToggleMuteTask(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (this.player.transportControls != null) {
            this.player.transportControls.sendCustomAction(MediaUtils.getActionToggleMute(App.getContext()), new Bundle());
        }
    }
}
