/*
 * Fills the activity's track fields from a track-info lookup, blanking artist, album and year when
 * the result is null, then refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev704580.app771072;

final class Audio372676TrackInfoCallback implements TrackInfoListener
{
	final Audio372676 audio;
	final AudioItem audioItem;
	
	Audio372676TrackInfoCallback(Audio372676 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		// Reset runs first so the fields assigned below are not cleared afterwards.
		audio.resetTrackInfo();
		audio.trackTitle = audioItem.title;
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = audioItem.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
