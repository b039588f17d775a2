package com.mivorio.dev704580.app771072;

final class Audio372675$17 implements TrackInfoListener {
   final AudioItem val$item;
   final Audio372675 this$0;

   Audio372675$17(Audio372675 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first, then the fields are filled. They must be set before
      // updateTrackInfoViews and showDialog(2), which come last.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info leaves artist, album and year as empty strings, never null.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is always cleared on this path.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
