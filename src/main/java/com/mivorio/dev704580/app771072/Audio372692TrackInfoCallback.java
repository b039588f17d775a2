/*
 * TrackInfoListener for one Audio372692 item. It closes dialog 3, fills the track fields from the
 * item and the TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev704580.app771072;

final class Audio372692TrackInfoCallback implements TrackInfoListener
{
	Audio372692TrackInfoCallback(final Audio372692 outer,
	                             final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		// Missing info clears artist, album and year so they are not left over from the previous
		// track. All fields are set before updateTrackInfoViews runs.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Shoutcast is always blank here; only artist, album and year are read from the TrackInfo.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Unlike Audio372692ShowInfoTask, this prepares the dialog after the views are updated.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Audio372692 outer;
	final AudioItem item;
}
