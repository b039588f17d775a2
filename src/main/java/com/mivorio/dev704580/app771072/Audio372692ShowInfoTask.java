/*
 * Runnable that opens the Audio372692 track info dialog when no track info is available. It
 * removes dialog 3, prepares the dialog before filling the fields, refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev704580.app771072;

/**
 * Fallback used without track info: only the title and description come from the item, and the
 * other fields are cleared.
 */
final class Audio372692ShowInfoTask implements Runnable
{
	Audio372692ShowInfoTask(final Audio372692 outer,
	                        final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio372692 outer;
	final AudioItem item;
}
