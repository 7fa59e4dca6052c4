/*
 * Keeps the play order as two lists built from the MusicProvider queue: items in provider order
 * and shuffled, a randomly ordered copy, each with its own index. shuffleMode chooses which list
 * and index every lookup, move and selection uses. moveIndex returns result codes that
 * MediaSessionController.handleResult acts on. updateCurrentMetadata pushes the current track's
 * metadata to the PlaybackListener and fetches artwork asynchronously. As an Observer, it rebuilds
 * or edits both lists when the provider sends string messages.
 */
package com.branelor.media.playback;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.branelor.App;
import com.branelor.R;
import com.branelor.media.ArtworkLoader;
import com.branelor.media.MediaUtils;
import com.branelor.media.model.MusicProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlayQueue implements Observer {
    /**
     * These are the positions in items and in shuffled; after a shuffled move, both refer to the
     * same track.
     */
    private volatile int index;
    private volatile int shuffledIndex;
    // 0: off, 1: all, 2: one
    private int repeatMode = 0;
    // 0: off, 1: all
    private int shuffleMode = 0;
    /**
     * 0 shows full track details; 1 replaces the title and clears album, artist and art in the
     * published metadata.
     */
    private int trackDetailsMode = 0;

    private List<MediaSessionCompat.QueueItem> items;
    private List<MediaSessionCompat.QueueItem> shuffled;
    /**
     * Null until MediaSessionController sets itself; only the removal message in update uses it.
     */
    private MediaSessionController playerControls;

    /**
     * Returns the first item whose media id matches, skipping items that have no description or
     * id, or null if none matches.
     */
    private MediaSessionCompat.QueueItem findItemById(String mediaId) {
        for (MediaSessionCompat.QueueItem item : items) {
            if (item.getDescription() != null && item.getDescription().getMediaId() != null
                    && item.getDescription().getMediaId().equals(mediaId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * byUrl is passed to getMusicIndexOnQueue. A negative result leaves the index unchanged
     * and returns false.
     */
    private boolean selectItem(String mediaId, boolean byUrl) {
        int index;
        if (shuffleMode == 0) {
            index = MediaUtils.getMusicIndexOnQueue(items, mediaId, byUrl);
        } else {
            index = MediaUtils.getMusicIndexOnQueue(shuffled, mediaId, byUrl);
        }
        notifyIndexChanged(index);
        return index >= 0;
    }

    /**
     * Reports the position in the active list to the listener; out-of-range values, including -1
     * from a failed lookup, are ignored.
     */
    private void notifyIndexChanged(int index) {
        if (shuffleMode == 0) {
            if (index >= 0 && index < items.size()) {
                this.index = index;
                listener.onPositionChanged(this.index);
            }
        } else {
            if (index >= 0 && index < shuffled.size()) {
                shuffledIndex = index;
                listener.onPositionChanged(shuffledIndex);
            }
        }
    }

    /**
     * Package-private so that QueueArtworkCallback can reach them.
     */
    MusicProvider library;
    PlaybackListener listener;

    public PlayQueue(MusicProvider library, PlaybackListener listener) {
        this.library = library;
        this.listener = listener;
        rebuildQueue();
    }

    /**
     * Each rebuild draws a new random order and sends both indices back to 0, so the current
     * position is lost.
     */
    private void rebuildQueue() {
        items = MediaUtils.toQueueItems(library.getQueue());
        shuffled = new ArrayList<>(items);
        Collections.shuffle(shuffled);
        index = 0;
        shuffledIndex = 0;
    }

    /**
     * shuffledIndex must lie within shuffled; this returns -1 when that item is not in items.
     */
    private int currentShuffledIndex() {
        MediaSessionCompat.QueueItem item = shuffled.get(shuffledIndex);
        return items.indexOf(item);
    }

    // Returns 33 when the index moved, 44 when it is not playable, 55 at the end of the list.
    int moveIndex(int direction, boolean connected) {
        // Non-shuffled example with 5 items: at index 4, direction 1 gives 5 % 5 = 0, which
        // returns 55 with repeat off and plays item 0 with repeat all. Direction -1 at index 0
        // clamps to 0 and does not wrap. Repeat one with connected true keeps the current index.
        if (shuffleMode == 0) {
            // Move index in non-shuffled list
            int newIndex = index + direction;
            if (newIndex <= 0) {
                newIndex = 0;
            }
            else {
                if (items.size() != 0) {
                    newIndex %= items.size();
                }
                if (repeatMode == 0 && newIndex == 0) {
                    return 55;
                }
            }
            if (repeatMode == 2 && connected) {
                newIndex = index;
            }
            // The index is written only after the playability check, so a 44 result leaves it
            // unchanged.
            if (!MediaUtils.isIndexPlayable(newIndex, items)) {
                return 44;
            }
            index = newIndex;
        } else {
            // In this branch, the repeat-one and playability checks run only when the new index is
            // above 0.
            int newIndex = shuffledIndex + direction;
            if (newIndex <= 0) {
                newIndex = 0;
            } else {
                if (shuffled.size() != 0) {
                    newIndex %= shuffled.size();
                }
                if (repeatMode == 0 && newIndex == 0) {
                    return 55;
                }
                if (repeatMode == 2 && connected) {
                    newIndex = shuffledIndex;
                }
                if (!MediaUtils.isIndexPlayable(newIndex, shuffled)) {
                    return 44;
                }
            }
            shuffledIndex = newIndex;
            // index follows the track into items, so turning shuffle off keeps the same track; it
            // stays equal to the shuffled position only if that track is missing from items.
            index = newIndex;
            if (currentShuffledIndex() != -1) {
                index = currentShuffledIndex();
            }
        }
        return 33;
    }

    /**
     * Sets both indices to the same value; the controller's stop path passes 0.
     */
    void setIndex(int value) {
        shuffledIndex = value;
        index = value;
    }

    void setPlayerControls(MediaSessionController playerControls) {
        this.playerControls = playerControls;
    }

    /**
     * A media id that is not found leaves the position unchanged, and the metadata of whatever is
     * current is still published.
     */
    void selectAndUpdate(String mediaId, boolean byUrl) {
        selectItem(mediaId, byUrl);
        updateCurrentMetadata();
    }

    boolean hasCurrentItem() {
        return shuffleMode == 0 ?
                MediaUtils.isIndexPlayable(index, items) : MediaUtils.isIndexPlayable(shuffledIndex, shuffled);
    }

    /**
     * Returns null when isIndexPlayable rejects the active index.
     */
    MediaSessionCompat.QueueItem getCurrentItem() {
        MediaSessionCompat.QueueItem item = null;
        if (shuffleMode == 0) {
            if (MediaUtils.isIndexPlayable(index, items)) {
                item = items.get(index);
            }
        } else if (MediaUtils.isIndexPlayable(shuffledIndex, shuffled)) {
            item = shuffled.get(shuffledIndex);
        }
        return item;
    }

    public void setTrackDetails(int detailsAsTitle) {
        this.trackDetailsMode = detailsAsTitle;
    }

    public int getTrackDetailsMode() {
        return trackDetailsMode;
    }

    void setRepeatMode(int value) {
        repeatMode = value;
    }

    void updateCurrentMetadata() {
        MediaSessionCompat.QueueItem trackToUpdate = getCurrentItem();
        // A missing item and missing provider metadata both report an empty queue.
        if (trackToUpdate == null) {
            listener.onQueueEmpty();
        } else {
            String mediaId = trackToUpdate.getDescription().getMediaId();
            MediaMetadataCompat metadata = library.getMetadata(mediaId);

            if (metadata == null) {
                listener.onQueueEmpty();
            } else {
                if (1 == trackDetailsMode) {
                    metadata = new MediaMetadataCompat.Builder(metadata)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, App.getAppResources().getString(
                                    R.string.media_service_default_title_name))
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, (String) null)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (String) null)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, (String) null)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, (Bitmap) null)
                            .build();
                }
                listener.onMetadataChanged(metadata);

                // Set the proper album artwork on the media session, so it can be shown in the
                // locked screen and in other places.
                if (metadata.getDescription().getIconBitmap() == null && trackDetailsMode == 0) {
                    if (metadata.getDescription().getIconUri() != null) {
                        String iconUrl = metadata.getDescription().getIconUri().toString();
                        ArtworkLoader.getInstance().fetch(iconUrl,
                                new QueueArtworkCallback(this, mediaId));
                    }
                }
            }
        }
    }

    void setShuffleMode(int value) {
        shuffleMode = value;
    }

    int getRepeatMode() {
        return repeatMode;
    }

    int getShuffleMode() {
        return shuffleMode;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The observable must send a String or null; any other value fails this cast.
        String msg = (String) o;
        if (msg != null) {
            if ("MUSIC_KEY_CLEAR_QUEUE".equals(msg)) {
                listener.onErrorMessage("Queue is clear");
                // Both whole-list messages reset the position to the first track through
                // rebuildQueue.
                rebuildQueue();
            } else if ("MUSIC_KEY_ADD_ITEMS_TO_QUEUE".equals(msg)) {
                rebuildQueue();
            } else if (msg.startsWith("MUSIC_KEY_ADD_ITEM_TO_QUEUE")
                    && msg.length() > "MUSIC_KEY_ADD_ITEM_TO_QUEUE".length()) {
                // The previous list is kept to compare sizes and to find the current track in it.
                List<MediaSessionCompat.QueueItem> saveItems = items;
                // This is -1 when there is no current item, which skips the growing case below.
                int current = saveItems.indexOf(getCurrentItem());
                items = MediaUtils.toQueueItems(library.getQueue());
                shuffled = new ArrayList<>(items);
                Collections.shuffle(shuffled);

                // Only the size change is tracked. Shrinking steps both indices back one. Growing
                // appends the item, so the current track keeps its place in items and both indices
                // point at it again. Both are then clamped at 0.
                if (saveItems.size() > items.size()) {
                    index--;
                    shuffledIndex--;
                }
                if (saveItems.size() < items.size() && current >= 0) {
                    index = current;
                    shuffledIndex = shuffled.indexOf(items.get(current));
                }
                if (index < 0) index = 0;
                if (shuffledIndex < 0) shuffledIndex = 0;
            } else if (msg.startsWith("MUSIC_KEY_REV_TO_QUEUE") && msg.length() > "MUSIC_KEY_REV_TO_QUEUE".length()) {
                // The text after the prefix is the media id to remove.
                MediaSessionCompat.QueueItem item = findItemById(msg.substring("MUSIC_KEY_REV_TO_QUEUE".length()));
                if (item != null) {
                    // The current item triggers an advance first. The item is then removed from
                    // both lists, and each index steps back one if the item stood before it.
                    if (item.equals(getCurrentItem()) && playerControls != null) {
                        // The advance runs while the item is still in the lists, so the next track
                        // is chosen from the old order.
                        playerControls.handleResult(1, null, true);
                    }
                    int position = items.indexOf(item);
                    int shuffledPosition = shuffled.indexOf(item);
                    items.remove(item);
                    shuffled.remove(item);
                    // Example: with items A, B, C and index 2 on C, removing A at 0 drops index to
                    // 1, which is still C.
                    if (position < index) index--;
                    if (shuffledPosition < shuffledIndex) shuffledIndex--;
                }
            }
        }
    }
}
