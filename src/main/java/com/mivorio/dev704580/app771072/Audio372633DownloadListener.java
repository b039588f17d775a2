package com.mivorio.dev704580.app771072;

/**
 * Listener bound to one AudioItem; stream info is passed back to the owning Audio372633 together
 * with that item.
 */
final class Audio372633DownloadListener implements StreamInfoTask.DownloadListener {
  final Audio372633 audio;
  final AudioItem item;

  Audio372633DownloadListener(Audio372633 paramAudio372633, AudioItem paramAudioItem)
  {
    this.audio = paramAudio372633;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    // Other status codes leave the previous errorMessage unchanged.
    this.audio.showTrackInfo(this.item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Keep the stream's URL only for these status codes
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.errorMessage = this.item.url;
  }
}
