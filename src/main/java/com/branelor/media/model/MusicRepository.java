package com.branelor.media.model;

/**
 * Holds the one MusicProvider, so that the bridge and MediaService share one queue.
 */
public class MusicRepository {
    private static MusicRepository instance;
    /**
     * Made with the repository and never replaced, so every caller gets the same provider.
     */
    private final MusicProvider musicProvider = new MusicProvider();

    public static synchronized MusicRepository getInstance() {
        if (instance == null) {
            instance = new MusicRepository();
        }
        return instance;
    }

    public MusicProvider getMusicProvider() {
        return musicProvider;
    }
}
