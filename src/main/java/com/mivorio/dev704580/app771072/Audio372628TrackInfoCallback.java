package com.mivorio.dev704580.app771072;

/**
 * Fills the owning screen's info fields for one item, then shows dialog 2.
 */
final class Audio372628TrackInfoCallback implements TrackInfoListener {
	/*
	 * Private properties
	 */
	private final Audio372628 outer;
	private final AudioItem item;

	/*
	 * Constructor
	 */
	Audio372628TrackInfoCallback(Audio372628 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/*
	 * Public methods
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackInfo();
		outer.itemPath = item.url;
		
		// A null result clears title, artist and album to empty strings. Year is always cleared.
		if (info != null) {
			outer.title = info.title;
			outer.artist = info.artist;
			outer.album = info.album;
		}
		else {
			outer.title = "";
			outer.artist = "";
			outer.album = "";
		}
		
		outer.year = "";
		outer.itemType = item.type;
		outer.updateTrackInfoViews();
		// infoReady is set only after updateTrackInfoViews has run.
		outer.infoReady = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
