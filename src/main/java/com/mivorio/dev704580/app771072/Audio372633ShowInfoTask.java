/*
 * Runnable that opens the track-info dialog for an item when no tags are read, filling the fields
 * only from what the AudioItem carries.
 */
package com.mivorio.dev704580.app771072;

final class Audio372633ShowInfoTask implements Runnable {
  final Audio372633 audio;
  final AudioItem item;

  Audio372633ShowInfoTask(Audio372633 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback with no track info: metadata is cleared and only the item's title and description
    // are kept.
    this.audio.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
    // resetTrackInfo and prepareTrackInfoDialog run before the assignments below, so anything they
    // leave in these fields is overwritten.
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    // The flag turns true only after the views already show this item's values.
    this.audio.trackInfoLoaded = true;
    // Every field is assigned before dialog 2 is shown.
    this.audio.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
  }
}
