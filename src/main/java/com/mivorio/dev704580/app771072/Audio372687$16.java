package com.mivorio.dev704580.app771072;

final class Audio372687$16 implements Downloader.LoadListener {
	Audio372687$16(Audio372687 y, AudioItem x) {
		owner = y;
		item = x;
	}

	@Override
	public final void onLoaded(LoadResult r) {
		Audio372687.handleLoadResult(owner, item, r);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 record the error. Other codes are ignored.
		if(code == -3 || code == -1) {
			owner.loadError = error;
		}
	}

	final Audio372687 owner;
	final AudioItem item;
}
