package com.mivorio.dev704580.app771072;

final class Audio372674$17 implements TrackInfoCallback {
	final Audio372674 activity;
	final AudioItem item;

	Audio372674$17(Audio372674 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio372674.access$4500(activity);
		activity.infoTitle = item.title;
		// A null trackinfo still opens dialog 2, with an empty artist, album and year.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio372674.access$4300(activity);
		// Set only after all the info fields are filled.
		activity.trackInfoReady = true;
		Audio372674.access$4700(activity);
		activity.showDialog(2);
	}
}
