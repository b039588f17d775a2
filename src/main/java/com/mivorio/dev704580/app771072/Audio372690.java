/*
 * Supplies AudioListActivity with this screen's resources, track folder and playlist manager, and
 * keeps the track info its dialog shows. The helper classes write the trackInfo fields and
 * showingTrackInfo directly. updateTrackInfoViews copies all six fields to the views, and
 * onTrackInfoClosed clears the flag. lastBadHtml remembers one stream URL whose info failed, for
 * isKnownBadStream.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Market Day" tracks, plays the one tapped and shows a track's info through
 * its helpers: Audio372690TrackInfoDownloadListener, TrackInfoReadyCallback, EmptyTrackInfoTask and
 * Audio372690TrackInfoErrorTask.
 */
public class Audio372690 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers
	 */
	String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		// Called by Audio372690TrackInfoDownloadListener with the item it was built for;
		// onStreamInfo does the work.
		onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// For stream info, the title comes from describeTitle and the status from describeStream,
		// while artist, album and year are left empty.
		trackInfoTitle = describeTitle(item, info);
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = describeStream(info);
		trackInfoDescription = item.description;
		showingTrackInfo = true;
	}

	@Override
	void updateTrackInfoViews() {
		showTrackInfoFields(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	@Override
	void onTrackInfoClosed() {
		showingTrackInfo = false;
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
		// Only one URL is remembered, and each failure overwrites it, so only the most recent
		// failed stream counts as bad.
		return url.equals(lastBadHtml);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio372690TrackInfoDownloadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new TrackInfoReadyCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new EmptyTrackInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio372690TrackInfoErrorTask(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372690_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372690;
	}

	@Override
	int[] getTrackArrays() {
		// Four resource arrays in the order files, titles, descriptions, types, as the other
		// screens list them.
		return new int[] { R.array.Audio372690_track_files, R.array.Audio372690_track_titles, R.array.Audio372690_track_descriptions, R.array.Audio372690_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372690/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372690_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// Uses this manager's buildLoadIntent with getPlaylistFileName, so the load request and
		// the screen name the same file.
		return Audio372690_PlaylistManager.buildLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372690_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372690_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// Reached through static methods of the manager class, not held by this activity instance.
		return Audio372690_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372690_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
