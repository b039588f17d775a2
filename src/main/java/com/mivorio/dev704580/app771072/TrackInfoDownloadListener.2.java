package com.mivorio.dev704580.app771072;

final class TrackInfoDownloadListener implements StreamInfoDownloader.DownloadListener
{
    TrackInfoDownloadListener(Audio372690 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(StreamInfo info)
    {
        owner.fetchTrackInfo(item, info);
    }

    @Override
    public void onLoadError(String html, int error)
    {
        // Only error codes -3 and -1 keep the HTML; other codes are ignored, and none of them show
        // anything to the user.
        if(error == -3 || error == -1)
            owner.lastBadHtml = html;
    }

    final Audio372690 owner;
    final AudioItem item;
}
