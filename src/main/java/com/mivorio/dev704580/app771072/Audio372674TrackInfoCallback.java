/*
 * Receives the TrackInfo for one item, closes the progress dialog, fills the activity's info
 * fields from the item and the tags, then prepares and shows the track-info dialog.
 */
package com.mivorio.dev704580.app771072;

final class Audio372674TrackInfoCallback implements TrackInfoListener {
	final Audio372674 activity;
	final AudioItem item;

	Audio372674TrackInfoCallback(Audio372674 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		// The title comes from the item, not from the tags read from the file.
		activity.infoTitle = item.title;
		// A null trackinfo still opens dialog 2, with an empty artist, album and year.
		if (trackinfo != null) {
			// Values from ArtworkTask.readTags are null for tags the file lacks, so these fields
			// may still be null.
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Tags carry no stream status, so any status from an earlier stream is emptied.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoViews();
		// Set only after all the info fields are filled.
		activity.trackInfoReady = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
