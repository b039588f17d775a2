/*
 * Loads, expands and saves audio playlists on the IntentService worker thread, and reports each
 * outcome through local broadcasts and a status value stored in SharedPreferences. onHandleIntent
 * dispatches on the intent action. LOAD reads a file through a PlaylistLoader and rejects stale
 * data. EXPAND rebuilds the current playlist from four string-array resources. SAVE writes the
 * current playlist out. The static lastPlaylist carries the playlist from one request to the next,
 * so EXPAND and SAVE need an earlier LOAD or setLastPlaylist. Cancel requests arrive on the main
 * thread through onStartCommand and set volatile fields that the worker checks between steps.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372628_PlaylistManager extends IntentService {
	
	// Action constants
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Extra constants
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast constants
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * The prefix without its trailing dot, so the preferences file is named after the prefix
	 * itself.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError sends its name, so it must be set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Set by onStartCommand on the main thread. The worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader during a load and the saver during a save, because savePlaylist reuses this
	 * field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives.
	 */
	private static Playlist lastPlaylist;
	
	public Audio372628_PlaylistManager() {
		super("Audio372628_PlaylistManager");
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A SAVING status means the field holds the saver, so it is left alone and the write can
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect right away instead of waiting behind queued work. The intent still reaches
		// onHandleIntent, where CANCEL does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Abort any current tasks
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Load audio playlist using extras in intent
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 86400000 ms, or 24 hours. createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The load may have been cancelled through the flag, through the loader's own
				// state, or by an expander cancelled from onStartCommand.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and receivers
				// can tell these apart from the status extra.
				if (playlist == null) {
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(errorIntent);
					return;
				}
				
				if (playlist != null) {
					// Broadcast the loaded playlist
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver that calls getLastPlaylist sees the new
					// playlist.
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand and then maybe save previously loaded audio playlist using extras in intent 
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = lastPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Each id must name a string-array resource; the four arrays are passed to
					// addTracks together.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A filename of "" turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the source id and title, and the metadata copied
							// below, so only the track list differs in the result.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(fileListResId);
								String[] titles = res.getStringArray(titleListResId);
								String[] descriptions = res.getStringArray(descrListResId);
								String[] trackTypes = res.getStringArray(trackTypeListResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;
								expander.folder = playlist.folder;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the null test, so a build cancelled through expander.cancel()
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
				
					if (expandedPlaylist != null) {
						// Broadcast the expanded playlist
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing lastPlaylist means a later SAVE writes the expanded version.
						lastPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// Runs in the same handler call, so the status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// No earlier LOAD or setLastPlaylist, so there is nothing to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the last playlist using extras in intent
				updateStatus(PlaylistStatus.SAVING);
				// If lastPlaylist is null or the filename is missing or empty, savePlaylist ends
				// in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Load the playlist
		Playlist playlist = null;
		// Assigned to the field before load runs, so onStartCommand and onDestroy can cancel it
		// part-way through.
		loader = new Playlist.PlaylistLoader();
		if (loader  != null) {
			try {
				// Taken before loading, so age counts from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load leaves the status at LOADING. onHandleIntent then replaces it
				// with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;	// loading was cancelled or failed
				}
				
				// For example, now 100000000 and timestamp 10000000 give an age of 90000000, which
				// exceeds 86400000 and is STALE. A negative age, from a timestamp later than now,
				// is also stale. A maxAgeMillisecs of zero or less skips the check.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached when an argument is null or empty, or when save throws.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// Uses the same key that readStatus looks up.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so readStatus sees the new value as soon as this
    			// returns.
    			editor.commit();
    		}
    	}
    }
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is always an enum name written by saveStatus, so valueOf can
			// resolve it.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Reads the stored value, not the field, so it reflects the last write even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Factory methods for intents
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// An explicit intent aimed at this service, with max age 0 so a cached playlist of any age
		// is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio372628_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, such as NOT_FOUND or CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * The trailing dot lets the action and broadcast names append directly. PREFS_NAME strips it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app771072.Audio372628.PlaylistManager.";
	}
}
