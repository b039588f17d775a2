package com.mivorio.dev704580.app771072;

final class Audio372685$17 implements TrackInfoListener {
	final Audio372685 activity;
	final AudioItem val$item;

	Audio372685$17(Audio372685 audio372685, AudioItem audioItem) {
		this.activity = audio372685;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.val$item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
