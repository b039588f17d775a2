/*
 * Configures AudioListActivity for one track list with its resources, playlist file and helper
 * classes, and keeps the track-info dialog's state in package-private fields.
 * Audio372633DownloadListener calls showTrackInfo with stream info and can record a failing URL in
 * lastBadHtml; Audio372633TrackInfoCallback and Audio372633ShowInfoTask write the fields directly
 * and then call updateTrackInfoViews and showDialog. setStreamInfo is the stream path, filling the
 * status and leaving the tag fields empty. onTrackInfoClosed clears the flag and the status.
 * Playlist state lives in Audio372633_PlaylistManager.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Night Market" tracks, plays the one tapped and shows a track's info
 * through its helpers: Audio372633DownloadListener, Audio372633TrackInfoCallback,
 * Audio372633ShowInfoTask and Audio372633ErrorTask.
 */
public class Audio372633 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers; trackShoutcast holds the stream's status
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
	 * Reported by isShowingTrackInfo and set to true by every path that fills the fields.
	 */
	boolean trackInfoLoaded;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// Artist, album and year are emptied on this path, so tags from an earlier track are not
		// shown with a stream.
		trackTitle = describeTitle(item, info);
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = describeStream(info);
		trackDescription = item.description;
		trackInfoLoaded = true;
	}

	@Override
	void updateTrackInfoViews() {
		// trackShoutcast is passed whatever the item's type; the non-stream paths in the helpers
		// keep it empty by assigning an empty string.
		showTrackInfoFields(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
	}

	@Override
	void onTrackInfoClosed() {
		trackInfoLoaded = false;
		// The remaining fields keep their values until a helper or setStreamInfo fills them again.
		trackShoutcast = "";
	}

	@Override
	boolean isShowingTrackInfo() {
		return trackInfoLoaded;
	}

	@Override
	void setShowingTrackInfo(boolean showing) {
		trackInfoLoaded = showing;
	}

	@Override
	boolean isKnownBadStream(String url) {
		// Before any failure lastBadHtml is null and equals returns false; only the last failing
		// URL is kept.
		return url.equals(lastBadHtml);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio372633DownloadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio372633TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio372633ShowInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio372633ErrorTask(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372633_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372633;
	}

	@Override
	int[] getTrackArrays() {
		return new int[] { R.array.Audio372633_track_files, R.array.Audio372633_track_titles, R.array.Audio372633_track_descriptions, R.array.Audio372633_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372633/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372633_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// Hands the manager the same file name that getPlaylistFileName returns.
		return Audio372633_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372633_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372633_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// Reads and writes go through static getLoadedPlaylist and setLoadedPlaylist of the
		// manager class.
		return Audio372633_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372633_PlaylistManager.setLoadedPlaylist(playlist);
	}
}
