/*
 * Shows the track-info dialog for an item with nothing but its title and description, clearing the
 * artist, album, year and shoutcast fields. It closes the waiting dialog, resets and prepares the
 * info dialog, fills its fields and views, then shows it.
 */
package com.mivorio.dev704580.app771072;

final class EmptyTrackInfoTask
    implements Runnable
{

    EmptyTrackInfoTask(Audio372690 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run()
    {
        owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
    }

    final Audio372690 owner;
    final AudioItem item;
}
