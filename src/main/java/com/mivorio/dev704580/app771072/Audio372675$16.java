package com.mivorio.dev704580.app771072;

final class Audio372675$16 implements StreamInfoTask.DownloadListener {
   final AudioItem val$item;
   final Audio372675 this$0;

   Audio372675$16(Audio372675 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 remember the stream as one without info; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = this.val$item.url;
      }

   }
}
