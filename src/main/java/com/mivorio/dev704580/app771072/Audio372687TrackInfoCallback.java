/*
 * TrackInfoListener for one Audio372687 item. It closes the progress dialog and fills the info
 * fields from the item and any TrackInfo. It then refreshes the views, marks the info as loaded
 * and shows the track info dialog.
 */
package com.mivorio.dev704580.app771072;

final class Audio372687TrackInfoCallback implements TrackInfoListener {
	Audio372687TrackInfoCallback(Audio372687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		// The reset runs first so the assignments below are not cleared.
		owner.resetTrackInfo();
		owner.infoUrl = item.url;
		if(info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else {
			// With no track info, these fields are blanked rather than left from an earlier track.
			owner.infoArtist = owner.infoAlbum = owner.infoYear = "";
		}
		// Stream status stays blank on this path; only setStreamInfo fills it, through
		// describeStream.
		owner.infoShoutcast = "";
        owner.infoTitle = item.title;
		owner.updateTrackInfoViews();
		owner.trackInfoLoaded = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}

	final Audio372687 owner;
	final AudioItem item;
}
