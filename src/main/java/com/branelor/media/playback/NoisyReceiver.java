/*
 * Turns the becoming-noisy broadcast into a CMD_PAUSE command sent to MediaService as a service
 * intent, rather than calling the player directly. LocalPlayback registers it in play and
 * unregisters it in pause and stop.
 */
package com.branelor.media.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.branelor.App;
import com.branelor.media.MediaService;
import com.branelor.media.MediaUtils;

// Pauses playback when audio is about to become 'noisy' due to a change in audio outputs.
class NoisyReceiver extends BroadcastReceiver {
    final LocalPlayback playback;

    NoisyReceiver(LocalPlayback localPlayback) {
        super();
        this.playback = localPlayback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isPlaying also counts a pending start, so a track that is still buffering gets paused
        // too.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && playback.isPlaying()) {
            Intent serviceIntent = new Intent(context, MediaService.class);
            serviceIntent.setAction(MediaUtils.getActionMediaCommand(App.getAppContext()));
            serviceIntent.putExtra("CMD_NAME", "CMD_PAUSE");
            playback.service.startService(serviceIntent);
        }
    }
}
