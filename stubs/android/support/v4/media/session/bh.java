package android.support.v4.media.session;

import android.os.Bundle;

/**
 * Stand-in for the support library's PlaybackStateCompat.CustomAction.Builder.
 */
public final class bh {
    private final String action;
    private final CharSequence name;
    private final int icon;
    private Bundle extras;

    public bh(String action, CharSequence name, int icon) {
        this.action = action;
        this.name = name;
        this.icon = icon;
    }

    /** setExtras. */
    public bh a(Bundle extras) {
        this.extras = extras;
        return this;
    }

    /** build. */
    public PlaybackStateCompat.CustomAction a() {
        return new PlaybackStateCompat.CustomAction(action, name, icon, extras);
    }
}
