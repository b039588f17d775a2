/*
 * Supplies AudioListActivity with this screen's resources, track folder and playlist manager, and
 * keeps the track info its dialog shows. The helper classes write the track fields and
 * showingTrackInfo directly. updateTrackInfoViews copies all six fields to the views, and
 * onTrackInfoClosed clears the flag. lastBadHtml remembers one stream URL whose info failed, for
 * isKnownBadStream.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Overnight Express" tracks, plays the one tapped and shows a track's info
 * through its helpers: TrackLoadListener, TrackInfoCallback, TrackInfoUpdateRunnable and
 * Audio372693TrackInfoErrorRunnable.
 */
public class Audio372693 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers
	 */
	String lastBadHtml;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		// Called by TrackLoadListener with the item it was built for; onStreamInfo does the work.
		onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// For stream info, the title comes from describeTitle and the status from describeStream,
		// while artist, album and year are left empty.
		trackTitle = describeTitle(item, info);
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = describeStream(info);
		trackDescription = item.description;
		showingTrackInfo = true;
	}

	@Override
	void updateTrackInfoViews() {
		showTrackInfoFields(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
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
		return new TrackLoadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new TrackInfoUpdateRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio372693TrackInfoErrorRunnable(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372693_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372693;
	}

	@Override
	int[] getTrackArrays() {
		// Four resource arrays in the order files, titles, descriptions, types, as the other
		// screens list them.
		return new int[] { R.array.Audio372693_track_files, R.array.Audio372693_track_titles, R.array.Audio372693_track_descriptions, R.array.Audio372693_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372693/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372693_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// Passes getPlaylistFileName, so the load request names the same file this screen reports.
		return Audio372693_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372693_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372693_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// Reached through static methods of the manager class, not held by this activity instance.
		return Audio372693_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372693_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
