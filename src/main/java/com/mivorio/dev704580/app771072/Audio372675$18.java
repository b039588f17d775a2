package com.mivorio.dev704580.app771072;

final class Audio372675$18 implements Runnable {
   final AudioItem val$item;
   final Audio372675 this$0;

   Audio372675$18(Audio372675 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
