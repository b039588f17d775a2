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
        // Only error codes -3 and -1 record the stream's URL in lastBadHtml, so it is not asked
        // again; other codes are ignored.
        if (error == -3 ||
                error == -1) {
            audio.lastBadHtml = item.url;
        }
    }
}
