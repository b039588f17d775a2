package com.mivorio.dev704580.app771072;

final class Audio372683$16 implements StreamInfoTask.DownloadListener
{

    final Audio372683 this$0;
    final AudioItem val$item;

    Audio372683$16(Audio372683 audio372683, AudioItem item)
    {
        this.this$0 = audio372683;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.onStreamInfoReady(val$item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 remember the stream's URL as lastBadHtml, so the stream is not
        // asked again. Other status codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = val$item.url;
        }
    }
}
