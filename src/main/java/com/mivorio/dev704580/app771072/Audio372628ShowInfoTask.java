/*
 * Runnable that closes the progress dialog and shows the track-info dialog for an item, with
 * title, artist, album and year all empty. Only the item's url and type are filled in, and
 * infoReady is set before the dialog opens.
 */
package com.mivorio.dev704580.app771072;

final class Audio372628ShowInfoTask implements Runnable {
	/*
	 * Private properties
	 */
	private final Audio372628 outer;
	private final AudioItem item;

	/*
	 * Constructor
	 */
	Audio372628ShowInfoTask(Audio372628 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/*
	 * Public methods
	 */
	@Override
	public final void run() {
		outer.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.itemPath = item.url;
		outer.title = "";
		outer.artist = "";
		outer.album = "";
		outer.year = "";
		outer.itemType = item.type;
		outer.updateTrackInfoViews();
		outer.infoReady = true;
		outer.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
