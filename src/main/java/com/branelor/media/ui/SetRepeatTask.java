package com.branelor.media.ui;

import android.os.Bundle;

import com.branelor.App;
import com.branelor.media.MediaUtils;

/**
 * Sends the repeat mode (0 off, 1 all, 2 one) as a custom action once the bridge is connected.
 */
class SetRepeatTask implements Runnable {
    final MediaPlayerBridge player;
    final int mode;

    SetRepeatTask(MediaPlayerBridge player, int mode) {
        this.player = player;
        this.mode = mode;
    }

    @Override
    public void run() {
        // The mode is lost if the bridge has no transport controls yet.
        if (this.player.transportControls != null) {
            Bundle extras = new Bundle();
            extras.putInt("KEY_STATE_REPEAT", this.mode);
            this.player.transportControls.sendCustomAction(MediaUtils.getActionRepeat(App.getContext()), extras);
        }
    }
}
