package android.support.v4.media;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Stand-in for the support library's MediaMetadataCompat.Builder.
 */
public final class bt {
    private final Bundle bundle;

    public bt() {
        bundle = new Bundle();
    }

    /** Builder(MediaMetadataCompat): starts from a copy of its values. */
    public bt(MediaMetadataCompat source) {
        bundle = new Bundle(source.bundle);
    }

    /** putString. */
    public bt a(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    /** putBitmap. */
    public bt a(String key, Bitmap value) {
        bundle.putParcelable(key, value);
        return this;
    }

    /** putLong. */
    public bt a(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    /** build. */
    public MediaMetadataCompat a() {
        return new MediaMetadataCompat(new Bundle(bundle));
    }
}
