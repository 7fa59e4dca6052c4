package android.support.v4.media;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the support library's MediaDescriptionCompat, made from a metadata.
 */
public final class MediaDescriptionCompat {
    private final String mediaId;
    private final String title;
    private final String subtitle;
    private final Bitmap iconBitmap;
    private final Uri iconUri;

    MediaDescriptionCompat(String mediaId, String title, String subtitle, Bitmap iconBitmap, Uri iconUri) {
        this.mediaId = mediaId;
        this.title = title;
        this.subtitle = subtitle;
        this.iconBitmap = iconBitmap;
        this.iconUri = iconUri;
    }

    /** getMediaId. */
    public String a() {
        return mediaId;
    }

    /** getTitle. */
    public String b() {
        return title;
    }

    /** getSubtitle: the artist. */
    public String c() {
        return subtitle;
    }

    /** getIconBitmap: the album art. */
    public Bitmap d() {
        return iconBitmap;
    }

    /** getIconUri: the album art uri. */
    public Uri e() {
        return iconUri;
    }
}
