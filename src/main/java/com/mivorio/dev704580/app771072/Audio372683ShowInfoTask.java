/*
 * Runnable that shows the Audio372683 track info dialog for an item when no track info is
 * available, filling the activity's fields from the item alone.
 */
package com.mivorio.dev704580.app771072;

final class Audio372683ShowInfoTask implements Runnable
{

    final Audio372683 activity;
    final AudioItem item;

    Audio372683ShowInfoTask(Audio372683 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's own fields. Unlike the callback path,
        // the dialog is prepared before the fields are set.
        activity.removeDialog(Audio372683.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings after resetTrackInfo, so
        // nothing from an earlier track can reach the views.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio372683.DIALOG_TRACK_INFO);
    }
}
