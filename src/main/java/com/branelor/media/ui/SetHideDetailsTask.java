package com.branelor.media.ui;

import android.os.Bundle;

import com.branelor.App;
import com.branelor.media.MediaUtils;

/**
 * Sends the hide-details mode (1 shows the default title) as a custom action once the bridge is connected.
 */
class SetHideDetailsTask implements Runnable {
    final MediaPlayerBridge player;
    final int mode;

    SetHideDetailsTask(MediaPlayerBridge player, int mode) {
        this.player = player;
        this.mode = mode;
    }

    @Override
    public void run() {
        // While the bridge is unconnected or suspended, the mode is dropped and never resent
        // later.
        if (this.player.transportControls != null) {
            Bundle extras = new Bundle();
            extras.putInt("KEY_STATE_TRACK_DETAILS", this.mode);
            this.player.transportControls.sendCustomAction(MediaUtils.getActionTrackDetails(App.getContext()), extras);
        }
    }
}
