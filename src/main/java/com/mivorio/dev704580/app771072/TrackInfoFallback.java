package com.mivorio.dev704580.app771072;

/**
 * Same result as TrackInfoHandler with no info. Here, though, prepareTrackInfoDialog runs before
 * the track fields and trackInfoReady are set.
 */
final class TrackInfoFallback implements Runnable
{
  final Audio372679 owner;
  final AudioItem item;

  TrackInfoFallback(Audio372679 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
    this.owner.resetTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackTitle = this.item.title;

    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackFile = this.item.url;

    this.owner.updateTrackInfoViews();
    this.owner.trackInfoReady = true;
    this.owner.showDialog(AudioListActivity.DIALOG_TRACK_INFO);
  }
}
