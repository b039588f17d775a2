/*
 * Carries one StreamInfoTask result back to an Audio372683 screen for the AudioItem it was built
 * with. Stream info goes to onStreamInfoReady, and two failure codes mark that item's URL in
 * lastBadHtml.
 */
package com.mivorio.dev704580.app771072;

final class Audio372683DownloadListener implements StreamInfoTask.DownloadListener
{

    final Audio372683 activity;
    final AudioItem item;

    Audio372683DownloadListener(Audio372683 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // The item comes from the constructor, not from the screen's current selection, so a slow
        // reply still lands on its own track.
        activity.onStreamInfoReady(item, streaminfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only an HTTP error or an unreadable status page remembers the stream's URL as
        // lastBadHtml, so the stream is not asked again. Other status codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
        {
            activity.lastBadHtml = item.url;
        }
    }
}
