/*
 * Receives the TrackInfo for one item and opens dialog 2 with it: the title and description come
 * from the item, and artist, album and year from the tags.
 */
package com.mivorio.dev704580.app771072;

final class Audio372675TrackInfoCallback implements TrackInfoListener {
   final AudioItem item;
   final Audio372675 activity;

   Audio372675TrackInfoCallback(Audio372675 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first, then the fields are filled. They must be set before
      // updateTrackInfoViews and showDialog(2), which come last.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // A null info leaves artist, album and year as empty strings, never null.
      if(info != null) {
         // TrackInfo from ArtworkTask.readTags holds null for tags the file lacks, so a non-null
         // info can still give null fields here.
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast field is always cleared on this path.
      this.activity.trackInfoShoutcast = "";
      // The description comes from the item in every case, whether or not tags were read.
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      // The flag is set after the views are updated and before the dialog is prepared and shown.
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
