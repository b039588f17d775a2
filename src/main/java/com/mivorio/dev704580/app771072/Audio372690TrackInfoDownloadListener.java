/*
 * Connects a StreamInfoTask to Audio372690 for one AudioItem. A result is handed to showTrackInfo
 * along with that item, and the two listed failure codes store the item's URL in lastBadHtml.
 */
package com.mivorio.dev704580.app771072;

final class Audio372690TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
    Audio372690TrackInfoDownloadListener(Audio372690 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int error)
    {
        // Only error codes ERROR_HTTP and ERROR_BAD_PAGE keep the stream's URL as one without info; other codes are
        // ignored, and none of them show anything to the user.
        if(error == StreamInfoTask.ERROR_HTTP || error == StreamInfoTask.ERROR_BAD_PAGE)
            owner.lastBadHtml = item.url;
    }

    final Audio372690 owner;
    final AudioItem item;
}
