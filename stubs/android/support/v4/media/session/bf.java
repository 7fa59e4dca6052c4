package android.support.v4.media.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PlaybackStateCompat.Builder.
 */
public final class bf {
    private int state;
    private long position;
    private float speed;
    private long updateTime;
    private long actions;
    private String errorMessage;
    private final List<PlaybackStateCompat.CustomAction> customActions = new ArrayList<>();
    private long activeItemId = -1;

    /** setActions. */
    public bf a(long actions) {
        this.actions = actions;
        return this;
    }

    /** setErrorMessage. */
    public bf a(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /** addCustomAction. */
    public bf a(PlaybackStateCompat.CustomAction action) {
        customActions.add(action);
        return this;
    }

    /** setState. */
    public bf a(int state, long position, float speed, long updateTime) {
        this.state = state;
        this.position = position;
        this.speed = speed;
        this.updateTime = updateTime;
        return this;
    }

    /** setActiveQueueItemId. */
    public bf b(long id) {
        activeItemId = id;
        return this;
    }

    /** build. */
    public PlaybackStateCompat a() {
        return new PlaybackStateCompat(state, position, speed, updateTime, actions, errorMessage,
                new ArrayList<>(customActions), activeItemId);
    }
}
