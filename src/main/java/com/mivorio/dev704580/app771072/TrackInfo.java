package com.mivorio.dev704580.app771072;

/**
 * The tags of a track; a missing tag is null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
