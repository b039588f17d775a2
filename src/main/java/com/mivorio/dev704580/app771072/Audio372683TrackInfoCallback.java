/*
 * TrackInfoListener for one Audio372683 item. When the lookup finishes, it closes the progress
 * dialog and copies the item's title and description into the activity, along with any artist,
 * album and year from the TrackInfo. It then refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev704580.app771072;

final class Audio372683TrackInfoCallback implements TrackInfoListener
{

    final Audio372683 activity;
    final AudioItem item;

    Audio372683TrackInfoCallback(Audio372683 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The pending request ends before the fields change, and the views are filled before
        // the info dialog is shown.
        activity.removeDialog(Audio372683.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so the dialog never shows values left from
        // an earlier track.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blank on this path whatever the TrackInfo holds, since only artist, album
        // and year are read from it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio372683.DIALOG_TRACK_INFO);
    }
}
