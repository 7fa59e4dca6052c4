package android.support.v4.media.session;

import android.os.Bundle;

/**
 * Stand-in for the support library's MediaControllerCompat.TransportControls: each call goes to
 * the session's callback.
 */
public final class r {
    private final MediaSessionCompat session;

    r(MediaSessionCompat session) {
        this.session = session;
    }

    /** play. */
    public void a() {
        if (session.callback != null) {
            session.callback.a();
        }
    }

    /** playFromMediaId. */
    public void a(String mediaId, Bundle extras) {
        if (session.callback != null) {
            session.callback.a(mediaId, extras);
        }
    }

    /** seekTo. */
    public void a(long position) {
        if (session.callback != null) {
            session.callback.b(position);
        }
    }

    /** pause. */
    public void b() {
        if (session.callback != null) {
            session.callback.b();
        }
    }

    /** sendCustomAction. */
    public void b(String action, Bundle extras) {
        if (session.callback != null) {
            session.callback.c(action, extras);
        }
    }

    /** stop. */
    public void c() {
        if (session.callback != null) {
            session.callback.g();
        }
    }

    /** skipToNext. */
    public void d() {
        if (session.callback != null) {
            session.callback.c();
        }
    }

    /** skipToPrevious. */
    public void e() {
        if (session.callback != null) {
            session.callback.d();
        }
    }
}
