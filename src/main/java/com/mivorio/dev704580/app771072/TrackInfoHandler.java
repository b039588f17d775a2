package com.mivorio.dev704580.app771072;

/**
 * When info is null, artist, album and year are cleared to empty strings rather than keeping the
 * previous track's values. trackInfoReady is set only after the views are updated.
 */
final class TrackInfoHandler implements TrackInfoListener {
	final Audio372679 owner;
	final AudioItem item;

	TrackInfoHandler(Audio372679 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);

		this.owner.resetTrackInfo();
		this.owner.trackTitle = this.item.title;

		if (info != null) {
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
			this.owner.trackYear = info.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackFile = this.item.url;

		this.owner.updateTrackInfoViews();
		this.owner.trackInfoReady = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
