/*
 * Configures AudioListActivity for one track list with its resources, playlist file and helper
 * classes, and holds the track-info dialog's state in package-private fields. LoadCallback passes
 * stream info to handleLoadResult and can store a failing URL in lastBadHtml; TrackInfoHandler and
 * TrackInfoFallback fill the fields for files, and TrackInfoErrorToast reports a failure.
 * setStreamInfo fills the stream path and onTrackInfoClosed clears only the flag. The playlist is
 * held by Audio372679_PlaylistManager through static methods.
 */
package com.mivorio.dev704580.app771072;

import android.content.Intent;

/**
 * Screen that lists the "Mountain Trails" tracks, plays the one tapped and shows a track's info
 * through its helpers: LoadCallback, TrackInfoHandler, TrackInfoFallback and TrackInfoErrorToast.
 */
public class Audio372679 extends AudioListActivity {

	/*
	 * Track info fields, filled by the helpers (trackShoutcast holds the stream's status,
	 * trackFile the track's URL)
	 */
	String lastBadHtml;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	/**
	 * The item's URL, shown in the last track-info field.
	 */
	String trackFile;
	/**
	 * Read by isShowingTrackInfo; setStreamInfo sets it after every field is filled.
	 */
	boolean trackInfoReady;

	/**
	 * Stream info has arrived for the item: a tapped stream plays, a track-info request shows it.
	 */
	void handleLoadResult(AudioItem item, StreamInfo info) {
		onStreamInfo(item, info);
	}

	@Override
	void setStreamInfo(AudioItem item, StreamInfo info) {
		// The tag fields are emptied so a stream does not show artist, album or year left from an
		// earlier file.
		trackTitle = describeTitle(item, info);
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = describeStream(info);
		trackFile = item.url;
		trackInfoReady = true;
	}

	@Override
	void updateTrackInfoViews() {
		// trackShoutcast is passed for every item type, so whatever it holds is shown with a file
		// as well.
		showTrackInfoFields(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackFile);
	}

	@Override
	void onTrackInfoClosed() {
		// Only the flag is reset; trackShoutcast and the other fields keep their values until the
		// next fill replaces them.
		trackInfoReady = false;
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
		// A null lastBadHtml makes equals return false, and the field holds just one URL, the last
		// one recorded.
		return url.equals(lastBadHtml);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new LoadCallback(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new TrackInfoHandler(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoErrorToast(this);
	}

	@Override
	int getTitleRes() {
		return R.string.Audio372679_activity_title;
	}

	@Override
	int getRowLayoutRes() {
		return R.layout.audio_list_row_audio372679;
	}

	@Override
	int[] getTrackArrays() {
		return new int[] { R.array.Audio372679_track_files, R.array.Audio372679_track_titles, R.array.Audio372679_track_descriptions, R.array.Audio372679_track_types };
	}

	@Override
	String getFolder() {
		return "Audio372679/tracks";
	}

	@Override
	Class<?> getManagerClass() {
		return Audio372679_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		// The load intent names the file returned by getPlaylistFileName, keeping the manager on
		// this screen's playlist.
		return Audio372679_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
	}

	@Override
	String getManagerPrefix() {
		return Audio372679_PlaylistManager.getActionPrefix();
	}

	@Override
	String getPlaylistFileName() {
		return "Audio372679_playlist.json";
	}

	@Override
	Playlist getManagerPlaylist() {
		// Read and write go through static methods of the manager class; this activity stores no
		// playlist itself.
		return Audio372679_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio372679_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
