package com.branelor.media.ui;

import android.os.Bundle;

import com.branelor.App;
import com.branelor.media.MediaUtils;

/**
 * Sends the shuffle mode (0 off, 1 on) as a custom action once the bridge is connected.
 */
class SetShuffleTask implements Runnable {
    final MediaPlayerBridge player;
    final int mode;

    SetShuffleTask(MediaPlayerBridge player, int mode) {
        this.player = player;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Dropped, not queued, while the bridge has no transport controls.
        if (this.player.transportControls != null) {
            Bundle extras = new Bundle();
            extras.putInt("KEY_STATE_SHUFFLE", this.mode);
            this.player.transportControls.sendCustomAction(MediaUtils.getActionShuffle(App.getContext()), extras);
        }
    }
}
