/*
 * Receives artwork fetched for one media id and stores it in the library. It republishes metadata
 * only if that id is still the queue's current item.
 */
package com.branelor.media.playback;

import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import com.branelor.media.ArtworkCallback;

class QueueArtworkCallback implements ArtworkCallback {
    final PlayQueue queue;
    final String mediaId;

    QueueArtworkCallback(PlayQueue queue, String mediaId) {
        this.queue = queue;
        this.mediaId = mediaId;
    }

    @Override
    public void onArtworkLoaded(String url, Bitmap bitmap) {
        // The library is updated whatever the current track is; only the metadata push waits on
        // the check below.
        queue.library.updateAlbumArt(mediaId, bitmap);

        MediaSessionCompat.QueueItem current = queue.getCurrentItem();
        if (current == null) {
            return;
        }
        // If we are still playing the same music
        String currentPlayingId = current.getDescription().getMediaId();
        if (currentPlayingId != null && currentPlayingId.equals(mediaId)) {
            queue.listener.onMetadataChanged(
                    queue.library.getMetadata(mediaId));
        }
    }
}
