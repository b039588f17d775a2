/*
 * Receives the result of a stream-info download for one AudioItem and passes it, with that item,
 * to showTrackInfo of Audio372675, or stores the item's URL in lastBadHtml for the failure codes
 * checked.
 */
package com.mivorio.dev704580.app771072;

final class Audio372675DownloadListener implements StreamInfoTask.DownloadListener {
   /**
    * The item whose url is recorded on failure.
    */
   final AudioItem item;
   /**
    * The activity receiving the stream info or the failing URL.
    */
   final Audio372675 activity;

   Audio372675DownloadListener(Audio372675 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes ERROR_HTTP and ERROR_BAD_PAGE remember the stream as one without info; other codes are ignored.
      if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE) {
         this.activity.lastBadHtml = this.item.url;
      }

   }
}
