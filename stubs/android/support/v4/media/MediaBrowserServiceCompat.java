package android.support.v4.media;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Stand-in for the support library's MediaBrowserServiceCompat: a Service whose binder hands the
 * session token that its subclass sets to a MediaBrowserCompat in the same process.
 */
public abstract class MediaBrowserServiceCompat extends Service {
    private final TokenBinder binder = new TokenBinder();

    /** The binder a browser gets from onBind; it carries the session token. */
    static final class TokenBinder extends Binder {
        MediaSessionCompat.Token token;
    }

    /** setSessionToken. */
    public void a(MediaSessionCompat.Token token) {
        binder.token = token;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
