/*
 * Receives queue events from PlayQueue: empty queue, new position, new metadata and error
 * messages.
 */
package com.branelor.media.playback;

import android.support.v4.media.MediaMetadataCompat;

public interface PlaybackListener {
    void onQueueEmpty();
    void onPositionChanged(int index);
    void onMetadataChanged(MediaMetadataCompat metadata);
    void onErrorMessage(String message);
}
