package com.mivorio.dev704580.app771072;

/**
 * Bound to one item, so stream info is passed back together with the track it was requested for.
 */
final class Audio372685$16 implements StreamInfoTask.DownloadListener {
	final Audio372685 activity;
	final AudioItem val$item;

	Audio372685$16(Audio372685 audio372685, AudioItem audioItem) {
		this.activity = audio372685;
		this.val$item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.activity.onMetadataLoaded(this.val$item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// remember the stream as one without info for these two codes
		if (responseCode == -3 || responseCode == -1) {
			this.activity.lastBadHtml = this.val$item.url;
		}
	}
}
