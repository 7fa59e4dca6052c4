package android.support.v4.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the support library's MediaMetadataCompat: its values kept in a Bundle.
 */
public final class MediaMetadataCompat {
    public static final String METADATA_KEY_MEDIA_ID = "android.media.metadata.MEDIA_ID";
    public static final String METADATA_KEY_TITLE = "android.media.metadata.TITLE";
    public static final String METADATA_KEY_ALBUM = "android.media.metadata.ALBUM";
    public static final String METADATA_KEY_ARTIST = "android.media.metadata.ARTIST";
    public static final String METADATA_KEY_ALBUM_ART = "android.media.metadata.ALBUM_ART";
    public static final String METADATA_KEY_ALBUM_ART_URI = "android.media.metadata.ALBUM_ART_URI";
    public static final String METADATA_KEY_DURATION = "android.media.metadata.DURATION";

    final Bundle bundle;

    MediaMetadataCompat(Bundle bundle) {
        this.bundle = bundle;
    }

    /** getDescription: media id, title, artist as subtitle, album art and its uri. */
    public MediaDescriptionCompat a() {
        String artUri = c(METADATA_KEY_ALBUM_ART_URI);
        return new MediaDescriptionCompat(c(METADATA_KEY_MEDIA_ID), c(METADATA_KEY_TITLE),
                c(METADATA_KEY_ARTIST), (Bitmap) bundle.getParcelable(METADATA_KEY_ALBUM_ART),
                TextUtils.isEmpty(artUri) ? null : Uri.parse(artUri));
    }

    /** getString. */
    public String c(String key) {
        return bundle.getString(key);
    }

    /** getLong. */
    public long d(String key) {
        return bundle.getLong(key, 0);
    }
}
