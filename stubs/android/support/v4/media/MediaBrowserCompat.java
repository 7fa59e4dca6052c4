package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Stand-in for the support library's MediaBrowserCompat: binds the named service and takes the
 * session token from the binder of a MediaBrowserServiceCompat.
 */
public final class MediaBrowserCompat {
    private final Context context;
    private final ComponentName component;
    private final g callback;
    private MediaSessionCompat.Token token;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof MediaBrowserServiceCompat.TokenBinder
                    && ((MediaBrowserServiceCompat.TokenBinder) service).token != null) {
                token = ((MediaBrowserServiceCompat.TokenBinder) service).token;
                callback.a();
            } else {
                callback.c();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            token = null;
            callback.b();
        }
    };

    public MediaBrowserCompat(Context context, ComponentName component, g callback, Bundle rootHints) {
        this.context = context;
        this.component = component;
        this.callback = callback;
    }

    /** connect. */
    public void a() {
        bound = context.bindService(new Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            callback.c();
        }
    }

    /** disconnect. */
    public void b() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        token = null;
    }

    /** isConnected. */
    public boolean c() {
        return token != null;
    }

    /** getSessionToken. */
    public MediaSessionCompat.Token d() {
        return token;
    }
}
