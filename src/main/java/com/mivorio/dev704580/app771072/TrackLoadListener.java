package com.mivorio.dev704580.app771072;

/**
 * Passes stream metadata for one item to its owner. Error codes other than ERROR_BAD_PAGE and ERROR_HTTP are dropped
 * without any action.
 */
final class TrackLoadListener implements StreamInfoTask.DownloadListener {
    final Audio372693         				owner;
    final AudioItem                 item;

    TrackLoadListener(Audio372693 owner, AudioItem item) {
        this.owner              = owner;
        this.item               = item;
    }


	@Override
	public final void onStreamInfo(StreamInfo metadata) {
        owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Remember the stream as one without info for these two error codes
		if(errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
			owner.lastBadHtml = item.url;
		}
	}
}
