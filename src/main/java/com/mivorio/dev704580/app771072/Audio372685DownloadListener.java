/*
 * Receives StreamInfoTask results for one AudioItem of Audio372685 and passes stream info to
 * onMetadataLoaded. For ERROR_HTTP or ERROR_BAD_PAGE it stores the item's URL in the activity's
 * lastBadHtml; other failures change nothing.
 */
package com.mivorio.dev704580.app771072;

/**
 * Bound to one item, so stream info is passed back together with the track it was requested for.
 */
final class Audio372685DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio372685 activity;
	final AudioItem item;

	Audio372685DownloadListener(Audio372685 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.activity.onMetadataLoaded(this.item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// remember the stream as one without info for these two codes
		if (responseCode == StreamInfoTask.ERROR_HTTP || responseCode == StreamInfoTask.ERROR_BAD_PAGE) {
			this.activity.lastBadHtml = this.item.url;
		}
	}
}
