package com.mivorio.dev704580.app771072;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

    final Audio372680 audio;

    final AudioItem item;

    TrackInfoDownloadListener(Audio372680 target, AudioItem audioItem) {
        audio = target;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorText, int error) {
        // Only error codes ERROR_HTTP and ERROR_BAD_PAGE record the stream's URL in lastBadHtml, so it is not asked
        // again; other codes are ignored.
        if (error == StreamInfoTask.ERROR_HTTP ||
                error == StreamInfoTask.ERROR_BAD_PAGE) {
            audio.lastBadHtml = item.url;
        }
    }
}
