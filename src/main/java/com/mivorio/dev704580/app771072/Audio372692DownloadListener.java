/*
 * Feeds StreamInfoTask results for one AudioItem to Audio372692. Stream info goes to
 * showTrackInfo, and an ERROR_HTTP or ERROR_BAD_PAGE failure records the item's URL in
 * lastBadHtml; other codes are dropped.
 */
package com.mivorio.dev704580.app771072;

/**
 * Listener bound to one item. Loaded stream info is handed to the outer screen together with that
 * item.
 */
final class Audio372692DownloadListener implements StreamInfoTask.DownloadListener
{
	Audio372692DownloadListener(final Audio372692 outer,
	                            final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int code)
	{
		// only these two error codes remember the stream as one without info
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
		{
			outer.lastBadHtml = item.url;
		}
	}

	final Audio372692 outer;
	final AudioItem item;
}
