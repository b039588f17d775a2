/*
 * Configures AudioListActivity for one track list by returning its resources, playlist file and
 * helper objects, and keeps the track-info dialog's state in package-private fields that the
 * helpers write directly. setStreamInfo fills those fields from a stream's info,
 * updateTrackInfoViews copies them to the views, and onTrackInfoClosed resets the flag and the
 * stream status. A helper can store a failing URL in lastBadHtml, and isKnownBadStream then
 * recognises it. The playlist itself is held by Audio372625_PlaylistManager and reached through
 * its static methods.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Ferry Crossings" tracks, plays the one tapped and shows a track's info
 * through its helpers: Audio372625DownloadListener, Audio372625TrackInfoCallback,
 * Audio372625ShowInfoTask and Audio372625ErrorTask.
 */
public class Audio372625 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers
	 */
	String lastBadHtml;
	/**
	 * The item's URL; it fills the last track-info field, where some screens show a description.
	 */
	String itemPath;
	String title;
	String artist;
	String album;
	String year;
	AudioItem.TrackType itemType;
	boolean infoReady;
	private String streamStatus;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	void playItem(AudioItem item, StreamInfo info) {
		onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// Artist, album and year are set to empty strings so that nothing from a track shown
		// earlier remains in the dialog.
		itemPath = item.url;
		title = describeTitle(item, info);
		artist = "";
		album = "";
		year = "";
		itemType = item.type;
		streamStatus = describeStream(info);
		// infoReady turns true only after every field holds the new item's values.
		infoReady = true;
	}

	@Override
	void updateTrackInfoViews() {
		// The stream status is shown for STREAM items only; any other type gets an empty string
		// even if streamStatus still holds text from an earlier stream.
		showTrackInfoFields(title, artist, album, year, (itemType == AudioItem.TrackType.STREAM) ? streamStatus : "", itemPath);
	}

	@Override
	void onTrackInfoClosed() {
		infoReady = false;
		// Only the flag and the stream status are reset; title, artist, album, year and itemPath
		// keep their values until the next fill.
		streamStatus = "";
	}

	@Override
	boolean isShowingTrackInfo() {
		return infoReady;
	}

	@Override
	void setShowingTrackInfo(boolean showing) {
		infoReady = showing;
	}

	@Override
	boolean isKnownBadStream(String url) {
		// String.equals with the URL as receiver, so a null lastBadHtml, before any failure has
		// been recorded, matches nothing; one String holds just the most recent failing URL.
		return url.equals(lastBadHtml);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio372625DownloadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio372625TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio372625ShowInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio372625ErrorTask(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372625_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372625;
	}

	@Override
	int[] getTrackArrays() {
		return new int[] { R.array.Audio372625_track_files, R.array.Audio372625_track_titles, R.array.Audio372625_track_descriptions, R.array.Audio372625_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372625/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372625_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// The intent names the same file that getPlaylistFileName returns, so the manager works on
		// this screen's own playlist file.
		return Audio372625_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372625_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372625_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// The playlist is read and written through static methods of the manager class; this
		// activity keeps no playlist field of its own.
		return Audio372625_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372625_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
