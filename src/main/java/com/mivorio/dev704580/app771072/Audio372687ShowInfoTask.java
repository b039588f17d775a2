/*
 * Runnable that opens the Audio372687 track info dialog for an item when no track info exists,
 * using only the item's URL and title.
 */
package com.mivorio.dev704580.app771072;

final class Audio372687ShowInfoTask implements Runnable {
	Audio372687ShowInfoTask(Audio372687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info listener, but leaves artist, album, year and
		// stream status empty.
		owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.infoUrl = item.url;
		// Every info field except the URL and title is blank on this path.
		owner.infoArtist = owner.infoAlbum = owner.infoYear = owner.infoShoutcast = "";
		owner.infoTitle = item.title;
		owner.updateTrackInfoViews();
		// trackInfoLoaded is what isShowingTrackInfo reports, so from here on the screen counts
		// the dialog as open.
		owner.trackInfoLoaded = true;
		owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}

	final Audio372687 owner;
	final AudioItem item;
}
