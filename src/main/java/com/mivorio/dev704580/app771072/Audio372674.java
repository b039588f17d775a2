/*
 * Configures AudioListActivity for one track list with its resources, playlist file and helpers,
 * and keeps the track-info dialog's state in package-private fields. Audio372674DownloadListener
 * delivers stream info through showTrackInfo and can store a failing URL in lastBadHtml;
 * Audio372674TrackInfoCallback and Audio372674ShowInfoTask assign the info fields directly before
 * updating the views and opening the dialog. setStreamInfo fills the stream path,
 * onTrackInfoClosed clears the flag and the status, and the playlist is held by
 * Audio372674_PlaylistManager through static methods.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Winter Cabin" tracks, plays the one tapped and shows a track's info
 * through its helpers: Audio372674DownloadListener, Audio372674TrackInfoCallback,
 * Audio372674ShowInfoTask and Audio372674ErrorTask.
 */
public class Audio372674 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers; infoShoutcast holds the stream's status
	 */
	String lastBadHtml;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	/**
	 * The item's description, shown as the last track-info field.
	 */
	String infoDescription;
	/**
	 * Read by isShowingTrackInfo; each path that fills the info fields sets it to true afterwards.
	 */
	boolean trackInfoReady;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// Tag fields are emptied here, so a stream never shows artist, album or year left from a
		// file shown earlier.
		infoTitle = describeTitle(item, info);
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoShoutcast = describeStream(info);
		infoDescription = item.description;
		trackInfoReady = true;
	}

	@Override
	void updateTrackInfoViews() {
		// infoShoutcast is passed for every item type; the helpers' file paths set it to an empty
		// string before this runs.
		showTrackInfoFields(infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription);
	}

	@Override
	void onTrackInfoClosed() {
		trackInfoReady = false;
		// Other info fields keep their values until the next fill replaces them.
		infoShoutcast = "";
	}

	@Override
	boolean isShowingTrackInfo() {
		return trackInfoReady;
	}

	@Override
	void setShowingTrackInfo(boolean showing) {
		trackInfoReady = showing;
	}

	@Override
	boolean isKnownBadStream(String url) {
		// A null lastBadHtml makes equals false, so no URL counts as bad until a failure is
		// recorded.
		return url.equals(lastBadHtml);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio372674DownloadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio372674TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio372674ShowInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio372674ErrorTask(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372674_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372674;
	}

	@Override
	int[] getTrackArrays() {
		return new int[] { R.array.Audio372674_track_files, R.array.Audio372674_track_titles, R.array.Audio372674_track_descriptions, R.array.Audio372674_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372674/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372674_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// The manager receives the same name that getPlaylistFileName returns.
		return Audio372674_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372674_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372674_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// The playlist lives in the manager class and is reached through its static getter and
		// setter.
		return Audio372674_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372674_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
