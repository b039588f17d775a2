/*
 * Receives the outcome of a stream-info download for one AudioItem: success goes to
 * Audio372633.showTrackInfo with that item, and some failures record the item's URL in lastBadHtml
 * for isKnownBadStream.
 */
package com.mivorio.dev704580.app771072;

/**
 * Listener bound to one AudioItem; stream info is passed back to the owning Audio372633 together
 * with that item.
 */
final class Audio372633DownloadListener implements StreamInfoTask.DownloadListener {
  /**
   * The activity whose fields and methods this listener updates.
   */
  final Audio372633 audio;
  /**
   * The item this download was started for; its url is what onError records.
   */
  final AudioItem item;

  Audio372633DownloadListener(Audio372633 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Keep the stream's URL only for these status codes
    // Other status codes leave the previous lastBadHtml unchanged.
    if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      this.audio.lastBadHtml = this.item.url;
  }
}
