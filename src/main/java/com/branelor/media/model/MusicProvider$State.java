package com.branelor.media.model;

/**
 * Load states of the music provider's queue.
 */
enum MusicProvider$State {
    NON_INITIALIZED, INITIALIZING, INITIALIZED
}
