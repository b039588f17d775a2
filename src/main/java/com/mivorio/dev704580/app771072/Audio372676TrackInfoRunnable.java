/*
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and Shoutcast blank.
 */
package com.mivorio.dev704580.app771072;

final class Audio372676TrackInfoRunnable implements Runnable
{
	final Audio372676 audio;
	final AudioItem audioItem;
	
	Audio372676TrackInfoRunnable(Audio372676 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		audio.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, whereas the callback prepares
		// it after updating the views.
		audio.prepareTrackInfoDialog();
		audio.trackTitle = audioItem.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = audioItem.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
