package android.support.v4.media.session;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Stand-in for the support library's MediaControllerCompat.Callback.
 */
public class i {
    /** onPlaybackStateChanged. */
    public void a(PlaybackStateCompat state) {
    }

    /** onMetadataChanged. */
    public void a(MediaMetadataCompat metadata) {
    }
}
