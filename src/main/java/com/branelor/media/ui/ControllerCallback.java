/*
 * Passes session updates to the bridge: each new playback state is stored before it is handled, so
 * ProgressUpdateTask reads the latest one, and non-null metadata gives its media id as the current
 * track.
 */
package com.branelor.media.ui;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.MediaControllerCompat;

/**
 * Hands the session's new states and metadata to the bridge.
 */
class ControllerCallback extends MediaControllerCompat.Callback {
    final MediaPlayerBridge player;

    ControllerCallback(MediaPlayerBridge player) {
        this.player = player;
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        this.player.playbackState = state;
        this.player.handlePlaybackState(state);
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        // Null metadata leaves the current track as it was.
        if (metadata != null) {
            this.player.updateCurrentTrack(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        }
    }
}
