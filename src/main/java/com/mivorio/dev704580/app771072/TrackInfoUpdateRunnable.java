/*
 * Shows the owner's track info dialog for one item using only its title and description, with
 * artist, album, year and shoutcast cleared. Unlike TrackInfoCallback, it calls
 * prepareTrackInfoDialog before those fields are assigned.
 */
package com.mivorio.dev704580.app771072;

final class TrackInfoUpdateRunnable implements Runnable {
    final Audio372693         				owner;
    final AudioItem                 item;


    TrackInfoUpdateRunnable(Audio372693 owner, AudioItem item) {
        this.owner              = owner;
        this.item               = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle    = item.title;
        owner.trackArtist   = "";
        owner.trackAlbum    = "";
        owner.trackYear     = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
