/*
 * Receives the TrackInfo read for one item, closes the progress dialog, fills the activity's
 * fields from the item and the tags, and opens the track-info dialog.
 */
package com.mivorio.dev704580.app771072;

final class Audio372633TrackInfoCallback implements TrackInfoListener {
  final Audio372633 audio;
  final AudioItem item;

  Audio372633TrackInfoCallback(Audio372633 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown last.
    this.audio.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
    this.audio.resetTrackInfo();
    // Title and description always come from the item, never from the track info.
    this.audio.trackTitle = this.item.title;
    // Without track info, artist, album and year are cleared so values from an earlier track do
    // not remain.
    if (info != null)
    {
      // When info comes from ArtworkTask.readTags, a tag the file lacks arrives as null, so these
      // fields can be null even though info is not.
      this.audio.trackArtist = info.artist;
      this.audio.trackAlbum = info.album;
      this.audio.trackYear = info.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    // No stream status applies to tags, so a status left by an earlier stream is cleared here.
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    // The flag is set after the views are updated and before the dialog is prepared and shown.
    this.audio.trackInfoLoaded = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
  }
}
