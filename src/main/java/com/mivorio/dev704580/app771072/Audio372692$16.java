package com.mivorio.dev704580.app771072;

/**
 * Listener bound to one item. Loaded stream info is handed to the outer screen together with that
 * item.
 */
final class Audio372692$16 implements StreamInfoDownloader.DownloadListener
{
	Audio372692$16(final Audio372692 Audio372692,
	               final AudioItem item)
	{
		this.outer = Audio372692;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamInfo trackInfo)
	{
		outer.trackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int flag)
	{
		// only these two error codes keep the message
		if (flag == -3 || flag == -1)
		{
			outer.lastBadHtml = message;
		}
	}

	final Audio372692 outer;
	final AudioItem item;
}
