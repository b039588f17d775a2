/*
 * Holds one record of the audio cache: a flag for a kept copy, its file name, a state and a
 * download progress. One shared empty() instance stands for any URI the cache does not know.
 */
package com.mivorio.dev704580.app771072;

/**
 * What the audio cache knows about one URI: whether a downloaded copy is kept, that copy's file
 * name, and what is happening to the item now.
 */
class CacheItem {
    /**
     * A single instance is returned for every unknown URI, so a change to it would show for all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * NONE is "not in the cache" and READY is "known, nothing running". The names go out in the
     * AudioCache.broadcast.STATUS_CHANGE extra.STATUS.
     */
    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A downloaded copy is kept.
     */
    boolean cached;
    /**
     * Relative to AudioCacheMap.getCacheDirectory() (absolute only for a file kept elsewhere);
     * empty while no path is assigned.
     */
    String fileName = "";
    /**
     * A new record starts as NONE, the same state as the shared empty placeholder.
     */
    CacheState state = CacheState.NONE;
    /**
     * Download progress in percent.
     */
    int progress;

    /**
     * Shared placeholder for a URI the cache does not know: read it, never change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
