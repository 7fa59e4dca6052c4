/*
 * Sends the mute or unmute custom action, whose name is built from the package name, to the
 * session; if the bridge has no transport controls when this runs, the request is dropped.
 */
package com.branelor.media.ui;

import android.os.Bundle;

import com.branelor.App;
import com.branelor.media.MediaUtils;

/**
 * Sends the mute or unmute custom action once the bridge is connected.
 */
class SetMuteTask implements Runnable {
    final MediaPlayerBridge player;
    final boolean mute;

    SetMuteTask(MediaPlayerBridge player, boolean mute) {
        this.player = player;
        this.mute = mute;
    }

    @Override
    public void run() {
        if (this.player.transportControls != null) {
            String action = this.mute ? MediaUtils.getActionMute(App.getContext())
                    : MediaUtils.getActionUnmute(App.getContext());
            this.player.transportControls.sendCustomAction(action, new Bundle());
        }
    }
}
