package android.support.v4.media;

/**
 * Stand-in for the support library's MediaBrowserCompat.ConnectionCallback.
 */
public class g {
    /** onConnected. */
    public void a() {
    }

    /** onConnectionSuspended. */
    public void b() {
    }

    /** onConnectionFailed. */
    public void c() {
    }
}
