/*
 * Runnable that opens the track-info dialog with no tags, taking the title and description from
 * the AudioItem and emptying every other info field.
 */
package com.mivorio.dev704580.app771072;

final class Audio372674ShowInfoTask implements Runnable {
	final Audio372674 activity;
	final AudioItem item;

	Audio372674ShowInfoTask(Audio372674 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		// Both calls run before the fields are assigned, so whatever they leave in the info fields
		// is replaced below.
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoViews();
		// Set after updateTrackInfoViews, so the flag is true only once the views show this item.
		activity.trackInfoReady = true;
		activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
