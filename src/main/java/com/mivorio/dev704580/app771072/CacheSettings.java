/*
 * Gives the cache fixed answers. canDownload follows isCacheEnabled, so downloads are always
 * allowed but never start automatically.
 */
package com.mivorio.dev704580.app771072;

/**
 * The audio cache's settings. The app has no settings screen, so these are fixed: caching is on,
 * downloads start only when asked for.
 */
final class CacheSettings {

    /**
     * Only static methods exist, so no instance is ever made.
     */
    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Tracks are not downloaded ahead of being played.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }

    /**
     * Whether a download may start now.
     */
    static boolean canDownload() {
        return isCacheEnabled();
    }
}
