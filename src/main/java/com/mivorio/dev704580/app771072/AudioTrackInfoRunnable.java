/*
 * Shows the track-info dialog for an item without looked-up info: it closes the progress dialog,
 * takes only title and description from the item, sets the other fields to empty strings,
 * refreshes the views and opens the dialog.
 */
package com.mivorio.dev704580.app771072;

final class AudioTrackInfoRunnable implements Runnable {
    final Audio372671 owner;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio372671 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(Audio372671.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio372671.DIALOG_TRACK_INFO);
    }
}
