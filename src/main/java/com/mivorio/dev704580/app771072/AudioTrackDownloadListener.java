package com.mivorio.dev704580.app771072;

/**
 * Forwards stream info for a single item to its owning screen.
 */
final class AudioTrackDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio372671 owner;
    final AudioItem item;

    AudioTrackDownloadListener(Audio372671 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.mivorio.dev704580.app771072.StreamInfoTask.DownloadListener
    public final void onStreamInfo(StreamInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override // com.mivorio.dev704580.app771072.StreamInfoTask.DownloadListener
    public final void onError(String errorText, int result) {
        // Only result codes ERROR_HTTP and ERROR_BAD_PAGE remember the stream as one without info. All other codes are ignored.
        if (result == StreamInfoTask.ERROR_HTTP || result == StreamInfoTask.ERROR_BAD_PAGE) {
            this.owner.lastBadHtml = this.item.url;
        }
    }
}
