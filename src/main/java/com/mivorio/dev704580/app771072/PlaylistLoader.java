package com.mivorio.dev704580.app771072;

/**
 * Marker for a part that tracks the audio cache (AudioCacheService); it holds the listener type
 * through which cache state changes are reported. Not to be confused with Playlist.PlaylistLoader.
 */
interface PlaylistLoader {

    /**
     * Told of every state change of a cache entry; key is the entry's URI.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
