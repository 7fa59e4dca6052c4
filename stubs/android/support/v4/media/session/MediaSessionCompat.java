package android.support.v4.media.session;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the support library's MediaSessionCompat, in-process: it keeps its callback,
 * playback state, metadata and active flag, and tells its controllers' callbacks of each new state
 * and metadata.
 */
public final class MediaSessionCompat {
    private final Token token = new Token(this);
    final List<i> controllerCallbacks = new CopyOnWriteArrayList<>();
    aa callback;
    PlaybackStateCompat state;
    MediaMetadataCompat metadata;
    private boolean active;

    public MediaSessionCompat(Context context, String tag) {
    }

    /** getSessionToken. */
    public Token a() {
        return token;
    }

    /** setCallback. */
    public void a(aa callback) {
        this.callback = callback;
    }

    /** setPlaybackState. */
    public void a(PlaybackStateCompat state) {
        this.state = state;
        for (i controllerCallback : controllerCallbacks) {
            controllerCallback.a(state);
        }
    }

    /** setMetadata. */
    public void a(MediaMetadataCompat metadata) {
        this.metadata = metadata;
        for (i controllerCallback : controllerCallbacks) {
            controllerCallback.a(metadata);
        }
    }

    /** setActive. */
    public void a(boolean active) {
        this.active = active;
    }

    /** release. */
    public void b() {
        active = false;
        callback = null;
        controllerCallbacks.clear();
    }

    /** getController().getMetadata(). */
    public MediaMetadataCompat c() {
        return metadata;
    }

    /** Stand-in for MediaSessionCompat.Token: hands the session to a controller. */
    public static final class Token {
        final MediaSessionCompat session;

        Token(MediaSessionCompat session) {
            this.session = session;
        }
    }

    /** Stand-in for MediaSessionCompat.QueueItem. */
    public static final class QueueItem {
        private final MediaDescriptionCompat description;
        private final long id;

        public QueueItem(MediaDescriptionCompat description, long id) {
            this.description = description;
            this.id = id;
        }

        /** getDescription. */
        public MediaDescriptionCompat a() {
            return description;
        }

        /** getQueueId. */
        public long b() {
            return id;
        }
    }
}
