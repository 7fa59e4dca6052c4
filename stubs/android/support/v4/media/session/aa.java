package android.support.v4.media.session;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Stand-in for the support library's MediaSessionCompat.Callback.
 */
public class aa {
    /** onPlay. */
    public void a() {
    }

    /** onPlayFromMediaId. */
    public void a(String mediaId, Bundle extras) {
    }

    /** onMediaButtonEvent: a key-down of play, pause, next, previous or stop calls its member. */
    public boolean a(Intent mediaButtonEvent) {
        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                a();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                b();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                c();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                d();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                g();
                return true;
            default:
                return false;
        }
    }

    /** onPause. */
    public void b() {
    }

    /** onSeekTo. */
    public void b(long position) {
    }

    /** onSkipToNext. */
    public void c() {
    }

    /** onCustomAction. */
    public void c(String action, Bundle extras) {
    }

    /** onSkipToPrevious. */
    public void d() {
    }

    /** onStop. */
    public void g() {
    }
}
