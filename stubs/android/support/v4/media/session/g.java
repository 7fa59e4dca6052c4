package android.support.v4.media.session;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Stand-in for the support library's MediaControllerCompat, made from a session token.
 */
public final class g {
    private final MediaSessionCompat session;
    private final r transportControls;

    public g(Context context, MediaSessionCompat.Token token) {
        session = token.session;
        transportControls = new r(session);
    }

    /** getTransportControls. */
    public r a() {
        return transportControls;
    }

    /** registerCallback. */
    public void a(i callback) {
        session.controllerCallbacks.add(callback);
    }

    /** unregisterCallback. */
    public void b(i callback) {
        session.controllerCallbacks.remove(callback);
    }

    /** getPlaybackState. */
    public PlaybackStateCompat b() {
        return session.state;
    }

    /** getMetadata. */
    public MediaMetadataCompat c() {
        return session.metadata;
    }
}
