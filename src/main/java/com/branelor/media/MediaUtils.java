package com.branelor.media;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.branelor.media.model.QueueItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Media ids, queue look-ups, action names and URL clean-up shared by the media classes.
 */
public class MediaUtils {
    private static final String MEDIA_ID_SEPARATOR = "|";

    public static void log(String tag, String... parts) {
        // Parts are joined with no separator, as in log(TAG, "No image at ", url).
        Log.d(tag, String.join("", parts));
    }

    /**
     * The media id of a track: its uid and url joined by "|".
     */
    public static String createMediaId(String uid, String url) {
        return uid + MEDIA_ID_SEPARATOR + url;
    }

    /**
     * Index of the item whose media id has key as its url part (byUrl) or as its id part; -1 when
     * none has.
     */
    public static int getMusicIndexOnQueue(List<MediaSessionCompat.QueueItem> queue, String key, boolean byUrl) {
        // Scans in order, so the first match wins.
        for (int index = 0; index < queue.size(); index++) {
            String mediaId = queue.get(index).getDescription().getMediaId();
            // The id part ends at the first "|", so the url part may contain more. Every media id
            // must hold a separator for the id look-up.
            int separator = mediaId.indexOf(MEDIA_ID_SEPARATOR);
            String part = byUrl ? mediaId.substring(separator + 1) : mediaId.substring(0, separator);
            if (part.equals(key)) {
                return index;
            }
        }
        return -1;
    }

    public static boolean isIndexPlayable(int index, List list) {
        // False for a null list and for any index outside 0 to size - 1.
        return list != null && index >= 0 && index < list.size();
    }

    /**
     * One session queue item per provider item, described by its metadata, with its
     * position as its queue id.
     */
    public static List<MediaSessionCompat.QueueItem> toQueueItems(List<QueueItem> providerQueue) {
        List<MediaSessionCompat.QueueItem> result = new ArrayList<>();
        for (QueueItem item : providerQueue) {
            MediaMetadataCompat metadata = item.getMetadata();
            // The queue id is the position: 0, 1, 2 in list order. Every item needs metadata.
            result.add(new MediaSessionCompat.QueueItem(metadata.getDescription(), result.size()));
        }
        return result;
    }

    private static String action(Context context, String name) {
        // Prefixed with the package, so for com.branelor, MUTE gives com.branelor.ACTION_MUTE.
        return context.getPackageName() + ".ACTION_" + name;
    }

    public static String getActionMediaCommand(Context context) {
        return action(context, "MEDIA_COMMAND");
    }

    public static String getActionMute(Context context) {
        return action(context, "MUTE");
    }

    public static String getActionUnmute(Context context) {
        return action(context, "UNMUTE");
    }

    public static String getActionToggleMute(Context context) {
        return action(context, "TOGGLE_MUTE");
    }

    public static String getActionSetVolume(Context context) {
        return action(context, "SET_VOLUME");
    }

    public static String getActionRefreshState(Context context) {
        return action(context, "REFRESH_STATE");
    }

    public static String getActionRepeat(Context context) {
        return action(context, "REPEAT");
    }

    public static String getActionShuffle(Context context) {
        return action(context, "SHUFFLE");
    }

    public static String getActionTrackDetails(Context context) {
        return action(context, "TRACK_DETAILS");
    }

    /**
     * The URL trimmed, its scheme in lower case and the rest as given.
     */
    public static String normalizeOperation(String url) {
        String operation = url.trim();
        int schemeEnd = operation.indexOf("://");
        if (schemeEnd < 0) {
            // Without "://" only the trim applies.
            return operation;
        }
        return operation.substring(0, schemeEnd).toLowerCase(Locale.ROOT) + operation.substring(schemeEnd);
    }
}
