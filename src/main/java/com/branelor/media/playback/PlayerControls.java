/*
 * Lists what MediaSessionController needs from a player: playing a queue item, pause, stop and
 * seek, volume and mute, and reading back state, position and extras.
 */
package com.branelor.media.playback;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * The player as MediaSessionController drives it.
 */
public interface PlayerControls {
    int getPlaybackState();

    void seekTo(long position);

    void setVolumeFromBundle(Bundle extras);

    void play(MediaSessionCompat.QueueItem item);

    void stop(boolean notifyListeners);

    boolean supportsSeek();

    boolean isPlaying();

    long getPosition();

    void pause();

    void mute();

    void unmute();

    void toggleMute();

    Bundle getPlaybackExtras();
}
