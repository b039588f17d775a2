/*
 * Receives the result of a stream-info download for one AudioItem, forwarding success to
 * Audio372674.showTrackInfo and recording the item's URL in lastBadHtml for the failure codes it
 * checks.
 */
package com.mivorio.dev704580.app771072;

final class Audio372674DownloadListener implements StreamInfoTask.DownloadListener {
	/**
	 * The activity that receives the stream info and the recorded URL.
	 */
	final Audio372674 activity;
	/**
	 * The item the download belongs to; its url is stored on failure.
	 */
	final AudioItem item;

	Audio372674DownloadListener(Audio372674 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes ERROR_HTTP and ERROR_BAD_PAGE record the stream's URL. Other codes leave lastBadHtml unchanged.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
			activity.lastBadHtml = item.url;
		}
	}
}
