package com.mivorio.dev704580.app771072;

final class Audio372683$18 implements Runnable
{

    final Audio372683 this$0;
    final AudioItem val$item;

    Audio372683$18(Audio372683 audio372683, AudioItem item)
    {
        this.this$0 = audio372683;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's own fields. Unlike the callback path,
        // the dialog is prepared before the fields are set.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
