package com.mivorio.dev704580.app771072;

/**
 * Status of a live stream as its server's status page reports it.
 */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The shared instance for "no info"; callers compare with ==.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return (songTitle != null) ? songTitle : "";
    }
}
