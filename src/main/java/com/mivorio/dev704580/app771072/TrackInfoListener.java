package com.mivorio.dev704580.app771072;

/**
 * Receives the tags a metadata lookup found; info is null when the lookup failed.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
