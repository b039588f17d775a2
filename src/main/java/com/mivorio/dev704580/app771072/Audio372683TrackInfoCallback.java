package com.mivorio.dev704580.app771072;

final class Audio372683$17 implements TrackInfoListener
{

    final Audio372683 this$0;
    final AudioItem val$item;

    Audio372683$17(Audio372683 audio372683, AudioItem item)
    {
        this.this$0 = audio372683;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The pending request ends before the fields change, and the views are filled before
        // dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year, so the dialog never shows values left from
        // an earlier track.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
