package com.mivorio.dev704580.app771072;

final class Audio372674$18 implements Runnable {
	final Audio372674 activity;
	final AudioItem item;

	Audio372674$18(Audio372674 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio372674.access$4500(activity);
		Audio372674.access$4700(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio372674.access$4300(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
