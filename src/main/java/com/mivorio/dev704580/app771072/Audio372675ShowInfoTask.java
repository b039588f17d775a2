/*
 * Runnable that opens dialog 2 for an item whose tags are not read, using the item's title and
 * description and emptying the other info fields.
 */
package com.mivorio.dev704580.app771072;

final class Audio372675ShowInfoTask implements Runnable {
   final AudioItem item;
   final Audio372675 activity;

   Audio372675ShowInfoTask(Audio372675 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // resetTrackInfo and prepareTrackInfoDialog run before the assignments, so these fields end
      // up with the values set below.
      this.activity.resetTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      // Set after the views are updated, so the flag turns true only once they show this item.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
