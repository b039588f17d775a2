package com.mivorio.dev704580.app771072;

final class Audio372633TrackInfoCallback implements TrackInfoListener {
  final Audio372633 audio;
  final AudioItem item;

  Audio372633TrackInfoCallback(Audio372633 paramAudio372633, AudioItem paramAudioItem)
  {
    this.audio = paramAudio372633;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown last.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // Title and description always come from the item, never from the track info.
    this.audio.trackTitle = this.item.title;
    // Without track info, artist, album and genre are cleared so values from an earlier track do
    // not remain.
    if (paramTrackInfo != null)
    {
      this.audio.trackArtist = paramTrackInfo.artist;
      this.audio.trackAlbum = paramTrackInfo.album;
      this.audio.trackGenre = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
    }
    this.audio.trackComment = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.trackInfoLoaded = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
