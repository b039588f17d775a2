/*
 * Replaces the getting-info progress dialog with the track info dialog, filled from the audio item
 * alone: title and description come from the item, and artist, album, year and shoutcast are
 * blanked before the views refresh and the dialog is shown.
 */
package com.mivorio.dev704580.app771072;

final class TrackInfoResetTask implements Runnable {

    final Audio372680 audio;

    final AudioItem item;

    TrackInfoResetTask(Audio372680 target, AudioItem audioItem) {
        audio = target;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio372680.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio372680.DIALOG_TRACK_INFO);
    }
}
