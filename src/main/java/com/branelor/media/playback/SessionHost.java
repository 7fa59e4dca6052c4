/*
 * The controller uses these callbacks to reach its hosting service: publishing state, notification
 * visibility, media buttons and the track-details setting.
 */
package com.branelor.media.playback;

import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

public interface SessionHost {
    void setTrackDetails(int detailsAsTitle);

    void publishPlaybackState(PlaybackStateCompat state);

    void setPlaybackAvailable(boolean value);

    boolean handleMediaButton(Intent mediaButtonEvent);

    void onPlaybackStarting();

    void showNotification();

    void hideNotification();
}
