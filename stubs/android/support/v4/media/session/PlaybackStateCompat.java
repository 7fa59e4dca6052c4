package android.support.v4.media.session;

import android.os.Bundle;

import java.util.List;

/**
 * Stand-in for the support library's PlaybackStateCompat: holds what its builder bf set.
 */
public final class PlaybackStateCompat {
    public static final long ACTION_PAUSE = 1 << 1;
    public static final long ACTION_PLAY = 1 << 2;
    public static final long ACTION_SKIP_TO_PREVIOUS = 1 << 4;
    public static final long ACTION_SKIP_TO_NEXT = 1 << 5;
    public static final long ACTION_PLAY_PAUSE = 1 << 9;
    public static final long ACTION_PLAY_FROM_MEDIA_ID = 1 << 10;
    public static final long ACTION_PLAY_FROM_SEARCH = 1 << 11;

    public static final int STATE_NONE = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_CONNECTING = 8;

    public static final long PLAYBACK_POSITION_UNKNOWN = -1;

    final int state;
    final long position;
    final float speed;
    final long updateTime;
    final long actions;
    final String errorMessage;
    final List<CustomAction> customActions;
    final long activeItemId;

    PlaybackStateCompat(int state, long position, float speed, long updateTime, long actions,
                        String errorMessage, List<CustomAction> customActions, long activeItemId) {
        this.state = state;
        this.position = position;
        this.speed = speed;
        this.updateTime = updateTime;
        this.actions = actions;
        this.errorMessage = errorMessage;
        this.customActions = customActions;
        this.activeItemId = activeItemId;
    }

    /** getState. */
    public int a() {
        return state;
    }

    /** getPosition. */
    public long b() {
        return position;
    }

    /** getLastPositionUpdateTime. */
    public long c() {
        return updateTime;
    }

    /** getPlaybackSpeed. */
    public float d() {
        return speed;
    }

    /** getCustomActions. */
    public List<CustomAction> e() {
        return customActions;
    }

    /** getErrorMessage. */
    public CharSequence f() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "PlaybackState {state=" + state + ", position=" + position + ", speed=" + speed
                + ", updated=" + updateTime + ", actions=" + actions + ", error=" + errorMessage
                + ", active item id=" + activeItemId + "}";
    }

    /**
     * Stand-in for PlaybackStateCompat.CustomAction: holds what its builder bh set.
     */
    public static final class CustomAction {
        final String action;
        final CharSequence name;
        final int icon;
        final Bundle extras;

        CustomAction(String action, CharSequence name, int icon, Bundle extras) {
            this.action = action;
            this.name = name;
            this.icon = icon;
            this.extras = extras;
        }

        /** getExtras. */
        public Bundle b() {
            return extras;
        }
    }
}
