/*
 * Holds one queue entry, made of its id, track url, media id and playback metadata; equality and
 * hashing use the media id alone, so items built from the same id and url match.
 */
package com.branelor.media.model;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

public class QueueItem {
    private MediaMetadataCompat metadata;
    private String url;
    private String id;
    private String mediaId;

    QueueItem(String id, String url, String mediaId, MediaMetadataCompat metadata) {
        this.metadata = metadata;
        this.url = url;
        this.id = id;
        this.mediaId = mediaId;

    }

    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    /**
     * Package-private, so only model code can swap in rebuilt metadata, as
     * MusicProvider.updateAlbumArt does.
     */
    void setMetadata(MediaMetadataCompat metadata) {
        this.metadata = metadata;
    }

    String getMediaId() {
        return mediaId;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // If parameter is null return false.
        if (obj == null) {
            return false;
        }

        // An exact class match is required, so subclass instances never compare equal;
        // TextUtils.equals also treats two null media ids as equal.
        if (obj.getClass() == QueueItem.class) {
            QueueItem item = (QueueItem) obj;
            return TextUtils.equals(mediaId, item.getMediaId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mediaId.hashCode();
    }
}
