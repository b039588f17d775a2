/*
 * Fills the owner's track-info fields from a TrackInfo result plus the item's title and
 * description, then replaces the progress dialog with the track-info dialog.
 */
package com.mivorio.dev704580.app771072;

final class AudioTrackInfoCallback implements TrackInfoListener {
    final Audio372671 owner;
    final AudioItem item;

    AudioTrackInfoCallback(Audio372671 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.mivorio.dev704580.app771072.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio372671.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so the views still get text
        // when no info came back.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio372671.DIALOG_TRACK_INFO);
    }
}
