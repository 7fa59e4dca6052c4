/*
 * Checks MusicProvider's JSON queue handling directly, along with the MediaUtils helpers that
 * search and normalise it. Queues come in as the music(...) JSON built by TestHost and go out
 * URL-encoded, so exports are decoded before they are compared. Import, add and remove report
 * success as a boolean, and malformed JSON leaves the queue unchanged. Pages recorded by one
 * provider are seen by a new one, so that state outlives the instance.
 */
package com.branelor.media.model;

import static com.branelor.TestHost.item;
import static com.branelor.TestHost.music;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.branelor.media.MediaUtils;
import com.branelor.media.ui.MediaPlayerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicProviderTest {
    private final MusicProvider provider = new MusicProvider();

    /**
     * exportQueue returns URL-encoded text; decoding it makes it readable JSON that can be
     * compared or imported.
     */
    private String exported(MusicProvider from) throws Exception {
        return URLDecoder.decode(from.exportQueue(), "UTF-8");
    }

    @Test
    public void exportThenImportGivesTheSameItems() throws Exception {
        assertTrue(provider.importQueue(music(item("1", 60), item("2", 90))));
        MusicProvider copy = new MusicProvider();
        assertTrue(copy.importQueue(exported(provider)));
        // Round trip: the copy exports exactly the same text as the original.
        assertEquals(exported(provider), exported(copy));
        // Durations are kept in ms, as the metadata key has them, and exported in seconds.
        assertEquals(60000, provider.getMetadata("1|http://tracks/1.mp3").getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertTrue(exported(provider).contains("\"durationInSecs\":60"));
        // A provider with nothing queued exports "{}" with no music array.
        assertEquals("{}", new MusicProvider().exportQueue());
    }

    @Test
    public void addSkipsAKnownUrlRemovesByIdOrUrlAndIgnoresMalformedJson() {
        assertTrue(provider.addItemToQueue(item("1", 60)));
        // Same url as item 1 but a different id is refused, so duplicates are found by url, not
        // id.
        assertFalse(provider.addItemToQueue(item("1", 60).replace("\"id\":\"1\"", "\"id\":\"9\"")));
        assertTrue(provider.importQueue(music(item("2", 60), item("3", 60))));
        assertFalse(provider.importQueue("{\"music\":["));
        assertFalse(provider.addItemToQueue("{\"id\":"));
        assertFalse(provider.removeItemFromQueue("{\"id\":"));
        // 3 is item 1 plus the two imported items, so importQueue appended to the queue instead of
        // replacing it, and none of the malformed inputs changed it.
        assertEquals(3, provider.getQueue().size());

        provider.removeItemFromQueue("{\"id\":\"2\"}");
        provider.removeItemFromQueue("{\"url\":\"http://tracks/3.mp3\"}");
        assertEquals(1, provider.getQueue().size());
        assertEquals("1", provider.getQueue().get(0).getId());
    }

    @Test
    public void queueItemsAreFoundByIdOrByUrl() {
        provider.importQueue(music(item("1", 60), item("2", 60)));
        List<MediaSessionCompat.QueueItem> queue = MediaUtils.toQueueItems(provider.getQueue());
        // The boolean picks the key: false matches the id and true the url. The wrong key gives
        // -1.
        assertEquals(1, MediaUtils.getMusicIndexOnQueue(queue, "2", false));
        assertEquals(1, MediaUtils.getMusicIndexOnQueue(queue, "http://tracks/2.mp3", true));
        assertEquals(-1, MediaUtils.getMusicIndexOnQueue(queue, "2", true));
        assertEquals(-1, MediaUtils.getMusicIndexOnQueue(queue, "http://tracks/2.mp3", false));
        // Surrounding spaces are trimmed and "MM-Play" is lower-cased, while the payload keeps its
        // capital A.
        assertEquals("mm-play://json://{\"id\":\"A\"}", MediaUtils.normalizeOperation(" MM-Play://json://{\"id\":\"A\"} "));
    }

    @Test
    public void pagesAreKeptAcrossANewProvider() {
        provider.addPage("page-1");
        // An empty page name; the check on a bridge below shows "" is never reported as a known
        // page.
        provider.addPage("");
        // A second provider still sees "page-1", so pages persist beyond the instance that added
        // them.
        MusicProvider restarted = new MusicProvider();
        assertTrue(restarted.hasPage("page-1"));
        assertFalse(restarted.hasPage("page-2"));
        assertFalse(new MediaPlayerBridge().hasPage(""));
    }
}
