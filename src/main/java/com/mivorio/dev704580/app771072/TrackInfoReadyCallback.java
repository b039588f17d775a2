/*
 * Gets track info for an item and shows it in the owner's track-info dialog, filling artist, album
 * and year from the result or with empty strings when the result is null. The title and
 * description always come from the item, and the waiting dialog is removed first.
 */
package com.mivorio.dev704580.app771072;

final class TrackInfoReadyCallback
    implements TrackInfoListener
{

    TrackInfoReadyCallback(Audio372690 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike EmptyTrackInfoTask, the dialog is prepared here after the fields and views are
        // updated.
        owner.prepareTrackInfoDialog();
        owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
    }

    final Audio372690 owner;
    final AudioItem item;
}
