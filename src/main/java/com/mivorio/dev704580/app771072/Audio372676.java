/*
 * Configures AudioListActivity for one track list with its resources, playlist file and helper
 * classes, and keeps the track-info dialog's state in package-private fields that the helpers
 * write. Audio372676LoadListener hands stream info to showTrackInfo and can store a failing URL in
 * lastBadHtml; Audio372676TrackInfoCallback and Audio372676TrackInfoRunnable fill the fields for
 * files. setStreamInfo fills the stream path and onTrackInfoClosed clears the flag and the stream
 * status. The playlist is held by Audio372676_PlaylistManager and reached through its static
 * methods.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Sleeper Train" tracks, plays the one tapped and shows a track's info
 * through its helpers: Audio372676LoadListener, Audio372676TrackInfoCallback,
 * Audio372676TrackInfoRunnable and Audio372676ToastRunnable.
 */
public class Audio372676 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers; trackYear holds the year and trackShoutcast the
	 * stream's status
	 */
	String lastBadHtml;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	/**
	 * The item's description, shown in the last track-info field.
	 */
	String trackDescription;
	/**
	 * Read by isShowingTrackInfo and set to true by setStreamInfo once all fields are filled.
	 */
	boolean showingTrackInfo;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// Artist, album and year are emptied, so values from a track shown earlier do not stay
		// beside a stream.
		trackTitle = describeTitle(item, info);
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = describeStream(info);
		trackDescription = item.description;
		// Set last, after every field holds this item's values.
		showingTrackInfo = true;
	}

	@Override
	void updateTrackInfoViews() {
		// trackShoutcast is passed for every item type, so any status it still holds is shown as
		// well.
		showTrackInfoFields(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
		// Only the flag and the status are reset; the other fields keep their values until the
		// next fill.
		trackShoutcast = "";
	}

	@Override
	boolean isShowingTrackInfo() {
		return showingTrackInfo;
	}

	@Override
	void setShowingTrackInfo(boolean showing) {
		showingTrackInfo = showing;
	}

	@Override
	boolean isKnownBadStream(String url) {
		// Equals with the URL as receiver: a null lastBadHtml, before any failure is recorded,
		// never matches, and a newer failing URL replaces the older one.
		return url.equals(lastBadHtml);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio372676LoadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio372676TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio372676TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio372676ToastRunnable(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372676_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372676;
	}

	@Override
	int[] getTrackArrays() {
		return new int[] { R.array.Audio372676_track_files, R.array.Audio372676_track_titles, R.array.Audio372676_track_descriptions, R.array.Audio372676_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372676/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372676_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// The manager is given the same file name that getPlaylistFileName returns.
		return Audio372676_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372676_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372676_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// The playlist is kept by the manager class through static methods; this activity has no
		// playlist field.
		return Audio372676_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372676_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
