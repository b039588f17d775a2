/*
 * Forwards a StreamInfoTask result for one AudioItem to Audio372687. Success goes through
 * handleLoadResult, and an HTTP or bad-page failure records the item's URL in lastBadHtml.
 */
package com.mivorio.dev704580.app771072;

final class Audio372687DownloadListener implements StreamInfoTask.DownloadListener {
	Audio372687DownloadListener(Audio372687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Audio372687.handleLoadResult(owner, item, info);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes ERROR_HTTP and ERROR_BAD_PAGE record the stream as one without info. Other codes are ignored.
		if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
			owner.lastBadHtml = item.url;
		}
	}

	final Audio372687 owner;
	final AudioItem item;
}
