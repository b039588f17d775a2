package com.mivorio.dev704580.app771072;

final class Audio372674DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio372674 activity;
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
		// Only codes -3 and -1 record the stream's URL. Other codes leave lastBadHtml unchanged.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = item.url;
		}
	}
}
