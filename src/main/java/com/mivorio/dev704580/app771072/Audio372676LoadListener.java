package com.mivorio.dev704580.app771072;

/**
 * Passes loaded stream info straight to the activity for playback.
 */
final class Audio372676LoadListener implements StreamInfoTask.DownloadListener
{
	final Audio372676 audio;
	final AudioItem audioItem;
	
	Audio372676LoadListener(Audio372676 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		audio.showTrackInfo(audioItem, streamInfo);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Only ERROR_HTTP and ERROR_BAD_PAGE record the stream's URL as lastBadHtml. Other codes keep the earlier value.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_PAGE)
			audio.lastBadHtml = audioItem.url;
	}
}
