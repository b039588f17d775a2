package com.mivorio.dev704580.app771072;

/**
 * Passes stream info for one item to the owning screen.
 */
final class Audio372625DownloadListener implements StreamInfoTask.DownloadListener {
	/*
	 * Private properties
	 */
	private final Audio372625 outer;
	private final AudioItem item;

	/*
	 * Constructor
	 */
	Audio372625DownloadListener(Audio372625 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/*
	 * Public methods
	 */
	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.playItem(item, info);
	}

	@Override
	public final void onError(String errorText, int responseStatusCode) {
		// Only codes ERROR_HTTP and ERROR_BAD_PAGE record the stream as one without info. Any other code leaves lastBadHtml unchanged.
		if (responseStatusCode == StreamInfoTask.ERROR_HTTP || responseStatusCode == StreamInfoTask.ERROR_BAD_PAGE) {
			outer.lastBadHtml = item.url;
		}
	}
}
