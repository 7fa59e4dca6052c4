/*
 * Provides one shared loader with a single worker thread, so images download and decode one at a
 * time in the order fetch was called; each decoded bitmap is posted to the main looper and the
 * callback runs there.
 */
package com.branelor.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads album art off the main thread and hands it to its callback on the main thread.
 */
public class ArtworkLoader {
    private static final String TAG = ArtworkLoader.class.getSimpleName();
    private static ArtworkLoader instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so concurrent first calls still create only one loader, and with it one worker
     * thread.
     */
    public static synchronized ArtworkLoader getInstance() {
        if (instance == null) {
            instance = new ArtworkLoader();
        }
        return instance;
    }

    /**
     * A url that does not load gives no callback; the failure is logged.
     */
    public void fetch(final String url, final ArtworkCallback callback) {
        // Created on the calling thread but tied to the main looper, so fetch may be called from
        // any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream stream = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    // decodeStream gives null for bytes it cannot decode, which is logged apart
                    // from a read failure.
                    if (bitmap == null) {
                        MediaUtils.log(TAG, "No image at ", url);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onArtworkLoaded(url, bitmap);
                        }
                    });
                } catch (IOException e) {
                    MediaUtils.log(TAG, "Cannot load ", url);
                }
            }
        });
    }
}
