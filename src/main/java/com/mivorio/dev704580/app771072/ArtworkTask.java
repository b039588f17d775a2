/*
 * Reads the title, artist, album and year tags of one track location in doInBackground and passes
 * the resulting TrackInfo, or null if reading failed, to the listener in onPostExecute. readTags
 * and release are static so that AssetMetadataTask can reuse the same tag reading and cleanup for
 * asset descriptors.
 */
package com.mivorio.dev704580.app771072;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote or local track file and reports them on the main thread.
 */
class ArtworkTask extends MetadataTask<String> {
    private final TrackInfoListener listener;

    ArtworkTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // urls[0] is read inside the try, so an empty argument array or a null first URL ends as a
        // caught RuntimeException and a null result rather than a crash.
        try {
            // The prefix test is case-sensitive: an http or https location uses the overload with
            // an empty header map, while anything else, including a prefix in capitals, is opened
            // as a local path.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }

    /**
     * extractMetadata returns null for a tag the file lacks, so a TrackInfo from a successful read
     * can still carry null fields.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * release declares IOException, so it is caught together with runtime failures; a failing
     * release is only logged and never replaces the value doInBackground returns.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
