/*
 * Supplies AudioListActivity with this screen's resources, track folder and playlist manager, and
 * keeps the track info shown in its dialog. The four helper classes write the info fields and
 * trackInfoLoaded directly. updateTrackInfoViews then copies those fields to the views, and
 * onTrackInfoClosed clears the flag when the dialog goes away. lastBadHtml holds one stream URL
 * whose info failed, which isKnownBadStream checks.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Rainy Afternoon" tracks, plays the one tapped and shows a track's info
 * through its helpers: Audio372687DownloadListener (stream info), Audio372687TrackInfoCallback
 * (track info), Audio372687ShowInfoTask (no info) and Audio372687ErrorTask (error).
 */
public class Audio372687 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers (infoShoutcast holds the stream's status, infoUrl
	 * the track's URL)
	 */
	String lastBadHtml;
	String infoUrl;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoTitle;
	boolean trackInfoLoaded;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	static void handleLoadResult(Audio372687 owner, AudioItem item, StreamInfo info) {
		// Entry point used by Audio372687DownloadListener; it forwards to onStreamInfo with the
		// item the listener was built for.
		owner.onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// infoUrl takes the item's URL, which updateTrackInfoViews puts in the last slot, where
		// the other screens show a description.
		infoUrl = item.url;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoShoutcast = describeStream(info);
		infoTitle = describeTitle(item, info);
		trackInfoLoaded = true;
	}

	@Override
	void updateTrackInfoViews() {
		showTrackInfoFields(infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoUrl);
	}

	@Override
	void onTrackInfoClosed() {
		trackInfoLoaded = false;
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
		// Only the last failed URL is kept, so a second failure replaces the first. Example:
		// stream A fails, then B fails; isKnownBadStream(A) is now false.
		return url.equals(lastBadHtml);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio372687DownloadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio372687TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio372687ShowInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio372687ErrorTask(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372687_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372687;
	}

	@Override
	int[] getTrackArrays() {
		// Four resource arrays in the order files, titles, descriptions, types, the same order
		// every screen here uses.
		return new int[] { R.array.Audio372687_track_files, R.array.Audio372687_track_titles, R.array.Audio372687_track_descriptions, R.array.Audio372687_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372687/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372687_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// Passes getPlaylistFileName, so the load request names the same file this screen reports.
		return Audio372687_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372687_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372687_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// The playlist is reached through static methods of the manager class, not held by this
		// activity instance.
		return Audio372687_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372687_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
