/*
 * Takes the result of a track info lookup and swaps the getting-info progress dialog for the track
 * info dialog. Title and description come from the audio item; artist, album and year come from
 * the result, or are blanked when it is null. The shoutcast field is always cleared before the
 * views refresh and the dialog is shown.
 */
package com.mivorio.dev704580.app771072;

final class TrackInfoShowHandler implements TrackInfoListener {

    final Audio372680 audio;

    final AudioItem item;

    TrackInfoShowHandler(Audio372680 target, AudioItem trackItem) {
        audio = target;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio372680.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio372680.DIALOG_TRACK_INFO);
    }
}
