/*
 * Runnable that opens the Audio372685 track info dialog with only the item's title and description
 * when no track info is available.
 */
package com.mivorio.dev704580.app771072;

final class Audio372685ShowInfoTask implements Runnable {
	final Audio372685 activity;
	final AudioItem item;

	Audio372685ShowInfoTask(Audio372685 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio372685.DIALOG_PROGRESS_ID);
		this.activity.resetTrackInfo();
		// Here the dialog is prepared before the fields are set, the reverse of the order in
		// Audio372685TrackInfoCallback.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio372685.DIALOG_TRACK_INFO_ID);
	}
}
