package com.mivorio.dev704580.app771072;

final class LoadCallback implements StreamInfoTask.DownloadListener {
	final Audio372679 owner;
	final AudioItem item;

	LoadCallback(Audio372679 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.owner.handleLoadResult(this.item, result);
	}

	@Override
	public final void onError(String errorReason, int errorCode) {
		// Only codes ERROR_HTTP and ERROR_BAD_PAGE record the stream as one without info. Any other error code is ignored.
		if ((errorCode == StreamInfoTask.ERROR_HTTP) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
			this.owner.lastBadHtml = this.item.url;
		}
	}
}
