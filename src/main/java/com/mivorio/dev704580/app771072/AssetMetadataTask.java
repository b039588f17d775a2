/*
 * Reads the tags of a packaged asset through its file descriptor, reusing ArtworkTask.readTags and
 * ArtworkTask.release, and passes the TrackInfo or null to the listener. The task takes ownership
 * of the descriptor and closes it once reading has finished or failed.
 */
package com.mivorio.dev704580.app771072;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and reports them on the main thread; closes the descriptor.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // This line runs before the try, so an empty argument array fails here, before any
        // retriever exists and before the close in finally could run.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to the asset's own bytes, because an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return ArtworkTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            ArtworkTask.release(retriever);
            try {
                // The retriever is released first, so the descriptor stays open for as long as the
                // retriever may read from it.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
