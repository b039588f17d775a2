package com.mivorio.dev704580.app771072;

final class Audio372685$18 implements Runnable {
	final Audio372685 activity;
	final AudioItem val$item;

	Audio372685$18(Audio372685 audio372685, AudioItem audioItem) {
		this.activity = audio372685;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.val$item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.val$item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
