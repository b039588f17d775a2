/*
 * Receives the track info lookup result for one list item and shows it in the owner's track info
 * dialog. When the result is null, artist, album and year fall back to empty strings, while the
 * title and description always come from the item.
 */
package com.mivorio.dev704580.app771072;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio372693         		owner;
    final AudioItem                 item;


    TrackInfoCallback(Audio372693 owner, AudioItem item) {
        this.owner              = owner;
        this.item               = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the pending request are cleared first, then dialog 2 is shown with the
        // gathered fields.
        owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.trackTitle    = item.title;
        if(trackInfo != null) {
            owner.trackArtist   = trackInfo.artist;
            owner.trackAlbum    = trackInfo.album;
            owner.trackYear     = trackInfo.year;
        } else {
            owner.trackArtist   = "";
            owner.trackAlbum    = "";
            owner.trackYear     = "";
        }
        // The shoutcast field is cleared whatever the lookup returned.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
        // The flag is set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
	}
}
