package com.branelor.media;

import android.graphics.Bitmap;

/**
 * Receives an image that ArtworkLoader loaded.
 */
public interface ArtworkCallback {
    /**
     * Called on the main thread, and only for an image that decoded.
     */
    void onArtworkLoaded(String url, Bitmap bitmap);
}
