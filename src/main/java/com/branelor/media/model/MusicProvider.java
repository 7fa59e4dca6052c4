/*
 * Keeps an in-memory play queue of QueueItem entries and a list of page ids, and tells registered
 * observers about queue changes through java.util.Observable. Queue input arrives as JSON text:
 * single items through addItemToQueue, batches through importQueue and removals through
 * removeItemFromQueue, while exportQueue writes the queue back as URL-encoded JSON with the same
 * field names. Queue edits set state to INITIALIZING while the list changes. A change is announced
 * by calling setChanged before notifyObservers with a string tag, because Observable sends nothing
 * unless setChanged came first. Page ids are loaded from SharedPreferences in the constructor and
 * saved again whenever a new one is added.
 */
package com.branelor.media.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.branelor.App;
import com.branelor.media.MediaUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicProvider extends Observable {
    private static final String LOG_TAG = MusicProvider.class.getSimpleName();
    /**
     * Id of the page currently shown; the bridge sets it from handleSchemeUrl on every scheme URL,
     * and this class only stores and returns it.
     */
    private String rootMediaId = null;
    /**
     * Only stored and returned here; nothing in this class checks it against the queue.
     */
    private String currentTrackId = null;
    /**
     * Page ids without duplicates, kept in step with SharedPreferences as JSON by savePages and
     * loadPages.
     */
    private ArrayList<String> pages = null;
    /**
     * Opaque dark gray until setAccentColor replaces it; the bridge sets it from pickReadableColor
     * in connect.
     */
    private int accentColor = 0xFF444444;
    private SharedPreferences prefs;
    /**
     * Queue in insertion order; addIfAbsent keeps out a second item with the same track url.
     */
    private ArrayList<QueueItem> queue;

    /**
     * Volatile so a write on one thread is seen by readers on others; it is written without any
     * lock around the queue edits.
     */
    private volatile State state = State.NON_INITIALIZED;

    /**
     * Load states of the music provider's queue.
     */
    enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    /**
     * Package-private, so instances are created inside this package; the bridge gets one through
     * MusicRepository. The preferences file name is the app package name plus ".music_provider".
     * Stored pages are read at once, so hasPage answers correctly right after construction.
     */
    MusicProvider() {
        pages = new ArrayList<String>();
        String prefsName = String.format("%s.%s", App.packageName, "music_provider");
        prefs = App.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        queue = new ArrayList<QueueItem>();
        loadPages();
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    public void setRootMediaId(String rootMediaId) {
        this.rootMediaId = rootMediaId;
    }

    /**
     * Metadata objects are immutable, so a copy is built with the bitmap added and stored back on
     * the item. An unknown musicId changes nothing, and observers are not told about new art.
     */
    public synchronized void updateAlbumArt(String musicId, Bitmap art) {
        MediaMetadataCompat metadata = getMetadata(musicId);
        if (metadata == null) {
            return;
        }
        metadata = new MediaMetadataCompat.Builder(metadata)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art).build();
        QueueItem item = findItem(musicId);
        if (item != null) {
            item.setMetadata(metadata);
        }
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    public String getRootMediaId() {
        return this.rootMediaId;
    }

    public void addPage(String pageId) {
        // Null, empty and already-known ids are ignored, so each id is stored once and preferences
        // are written only when the list grows.
        if (pageId != null && !pageId.isEmpty() && !hasPage(pageId)) {
            pages.add(pageId);
            savePages();
        }
    }

    public String getCurrentTrackId() {
        return this.currentTrackId;
    }

    public boolean hasPage(String pageId) {
        boolean found = false;
        // Scans the whole list without stopping at a match; the result is the same either way.
        for (String item : pages) {
            found |= (item.equals(pageId));
        }
        return found;
    }

    public void clearObservers() {
        super.deleteObservers();
    }

    public void setCurrentTrackId(String trackId) {
        currentTrackId = trackId;
    }

    /**
     * Returns null both when no item has this media id and when the matching item has no metadata.
     */
    public MediaMetadataCompat getMetadata(String musicId) {
        MediaMetadataCompat result = null;
        QueueItem item = findItem(musicId);
        if (item != null) {
            result = item.getMetadata();
        }
        return result;
    }

    /**
     * Returns the live list itself, so callers that change it skip the state updates and observer
     * notifications.
     */
    public List<QueueItem> getQueue() {
        return queue;
    }

    /**
     * Linear search on the media id built from id and url; returns the first match, or null when
     * nothing matches.
     */
    public QueueItem findItem(String mediaId) {
        QueueItem result = null;
        for (QueueItem queueItem : queue) {
            if (queueItem.getMediaId().equals(mediaId)) {
                result = queueItem;
                break;
            }
        }
        return result;
    }

    /**
     * An empty queue is left alone, so no clear notification is sent for it.
     */
    public void clearQueue() {
        if (queue != null && !queue.isEmpty()) {
            state = State.INITIALIZING;
            queue.clear();
            state = State.INITIALIZED;
            setChanged();
            notifyObservers("MUSIC_KEY_CLEAR_QUEUE");
        }
    }

    /**
     * Builds {"music":[...]} with one object per item, using the keys that createItemFromJson
     * reads, then URL-encodes it in UTF-8 so it travels as one string value. An empty queue or any
     * JSON or encoding error gives the plain text {} instead, which is not URL-encoded.
     */
    public String exportQueue() {
        try {
            if (queue != null && !queue.isEmpty()) {
                JSONObject json = new JSONObject();
                JSONArray arr = new JSONArray();
                // Example: a track stored as 215500 ms is written as durationInSecs 215, because
                // integer division drops the remainder.
                for (QueueItem queueItem : queue) {
                    JSONObject metadataJsonItem = new JSONObject();
                    MediaMetadataCompat metadata = queueItem.getMetadata();
                    metadataJsonItem.put("id", queueItem.getId());
                    metadataJsonItem.put("title", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                    metadataJsonItem.put("album", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                    metadataJsonItem.put("artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                    metadataJsonItem.put("url", queueItem.getUrl());
                    metadataJsonItem.put("artwork", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
                    // Duration is stored in ms and written back out in seconds under
                    // "durationInSecs".
                    metadataJsonItem.put("durationInSecs", metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000);
                    arr.put(metadataJsonItem);
                }
                json.put("music", arr);
                try {
                    // URLEncoder turns spaces into + and braces into %7B and %7D, so a reader must
                    // URL-decode the text before parsing it as JSON.
                    return URLEncoder.encode(json.toString(), "UTF-8");
                } catch (UnsupportedEncodingException uex) {
                    MediaUtils.log(LOG_TAG, uex.getMessage());
                }
            }
        } catch (JSONException jex) {
            MediaUtils.log(LOG_TAG, jex.getMessage());
        }
        return "{}";
    }

    /**
     * Parses {"music":[...]}, queues each entry whose url is not already queued, and notifies
     * observers once with MUSIC_KEY_ADD_ITEMS_TO_QUEUE. Returns true even when every entry was a
     * duplicate. On a JSON error the state becomes NON_INITIALIZED and no notification is sent,
     * while entries added before the failing one stay in the queue.
     */
    public boolean importQueue(String data) {
        boolean result = false;
        state = State.INITIALIZING;
        try {
            JSONObject json = new JSONObject(data);
            Log.d(LOG_TAG, json.toString());
            JSONArray arr = json.getJSONArray("music");
            for (int index = 0; index < arr.length(); index++) {
                QueueItem item = createItemFromJson(arr.getJSONObject(index));
                addIfAbsent(item);
            }
            state = State.INITIALIZED;
            setChanged();
            notifyObservers("MUSIC_KEY_ADD_ITEMS_TO_QUEUE");
            result = true;
        } catch (JSONException jex) {
            Log.d(LOG_TAG, jex.getMessage());
            state = State.NON_INITIALIZED;
        }
        return result;
    }

    /**
     * Missing fields default to the empty string, and the duration defaults to 0; the duration is
     * stored in ms, as the metadata key has it, and the media id is built from the id and the url
     * together.
     */
    private QueueItem createItemFromJson(JSONObject item) {
        String uid = item.optString("id", "");
        String title = item.optString("title", "");
        String albumTitle = item.optString("album", "");
        String artistTitle = item.optString("artist", "");
        String trackUrl = item.optString("url", "");
        String artworkUrl = item.optString("artwork", "");
        // Example: durationInSecs 215 becomes 215000 ms below; the long multiplier keeps large
        // values from overflowing int.
        int durationInSecs = item.optInt("durationInSecs", 0);
        // This media id, not the raw id, is what findItem and QueueItem.equals compare.
        String mediaId = MediaUtils.createMediaId(uid, trackUrl);
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkUrl)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationInSecs * 1000L);
        return new QueueItem(uid, trackUrl, mediaId, metadataBuilder.build());
    }

    /**
     * Removes the first item whose url (when isKeyTrackUrl is true) or id equals key, and tells
     * observers with MUSIC_KEY_REV_TO_QUEUE followed by its media id. An empty key changes
     * nothing, not even the state. A key that matches nothing still passes through INITIALIZING
     * and back, with no notification.
     */
    private void removeItem(String key, boolean isKeyTrackUrl) {
        if (!key.isEmpty()) {
            state = State.INITIALIZING;
            QueueItem item = null;
            for (QueueItem queueItem : queue) {
                if (isKeyTrackUrl) {
                    if (queueItem.getUrl().equals(key)) {
                        item = queueItem;
                        break;
                    }
                } else {
                    if (queueItem.getId().equals(key)) {
                        item = queueItem;
                        break;
                    }
                }
            }
            if (item != null) {
                queue.remove(item);
                setChanged();
                notifyObservers("MUSIC_KEY_REV_TO_QUEUE" + item.getMediaId());
            }
            state = State.INITIALIZED;
        }
    }

    /**
     * Returns true only when a new item was queued. State is back to INITIALIZED on every path.
     */
    public boolean addItemToQueue(String data) {
        boolean result = false;
        try {
            state = State.INITIALIZING;
            JSONObject item = new JSONObject(data);
            QueueItem queueItem = createItemFromJson(item);
            // addIfAbsent returns true for a url already in the queue, so a duplicate gives false
            // here and sends no notification.
            boolean isExist = addIfAbsent(queueItem);
            if (!isExist) {
                state = State.INITIALIZED;
                setChanged();
                notifyObservers("MUSIC_KEY_ADD_ITEM_TO_QUEUE" + queueItem.getMediaId());
                result = true;
            }
        } catch (JSONException jex) {
            MediaUtils.log(LOG_TAG, jex.getMessage());
        }
        if (!result) {
            state = State.INITIALIZED;
        }
        return result;
    }

    /**
     * "id" is used over "url" when both are present. Returns false only when the text is not valid
     * JSON. A body with neither key, or a key that matches no item, still returns true, and the
     * bridge then republishes the queue.
     */
    public boolean removeItemFromQueue(String data) {
        boolean result = true;
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("id")) {
                removeItem(json.getString("id"), false);
            } else if (json.has("url")) {
                removeItem(json.getString("url"), true);
            }
        } catch (JSONException jex) {
            MediaUtils.log(LOG_TAG, jex.getMessage());
            result = false;
        }
        return result;
    }

    // Items are considered duplicates when they share the same track url.
    private boolean addIfAbsent(QueueItem item) {
        // Returns true when the url is already queued, meaning nothing was added; callers send
        // their own notifications.
        boolean isExist = false;
        for (QueueItem queueItem : queue) {
            isExist |= queueItem.getUrl().equals(item.getUrl());
        }
        if (!isExist) {
            queue.add(item);
            MediaUtils.log(LOG_TAG, " isExist: " + isExist + "musicId: " + item.toString() + " id: " + item.getMediaId());
        }
        return isExist;
    }

    /**
     * Writes {"pages":[...]} under the key music_provider_pages with apply(), which saves in the
     * background. The array is attached before it is filled; this works because the object keeps a
     * reference to that same array.
     */
    private void savePages() {
        if (!pages.isEmpty()) {
            JSONObject obj = new JSONObject();
            try {
                JSONArray arr = new JSONArray();
                obj.put("pages", arr);
                for (String item : pages) {
                    arr.put(item);
                }
                prefs.edit().putString("music_provider_pages", obj.toString()).apply();
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }
    }

    /**
     * Reads the JSON that savePages writes. Any error, including a malformed stored string, is
     * printed and ignored, and pages read before the failure are kept.
     */
    private void loadPages() {
        String pagesStr = prefs.getString("music_provider_pages", "");
        if (!pagesStr.isEmpty()) {
            try {
                JSONObject pagesJson = new JSONObject(pagesStr);
                JSONArray pagesArr = pagesJson.getJSONArray("pages");
                for (int index = 0; index < pagesArr.length(); index++) {
                    pages.add(pagesArr.getString(index));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
