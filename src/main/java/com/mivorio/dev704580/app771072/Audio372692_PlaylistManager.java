/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static getters. Loading reads a file through Playlist.PlaylistLoader and rejects it when its
 * timestamp is too old. Expanding appends tracks from four string-array resources to the static
 * current playlist and can then save the result. Cancel intents are caught in onStartCommand on
 * the main thread and set flags that the worker checks after each step.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372692_PlaylistManager extends IntentService {
	public	static String			getActionPrefix()	{ return "com.mivorio.dev704580.app771072.Audio372692.PlaylistManager."; }

	private	static final String		ACTION_LOAD					= "com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.action.LOAD";
	private	static final String		ACTION_EXPAND				= "com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.action.EXPAND";
	private	static final String		ACTION_SAVE					= "com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.action.SAVE";
	private	static final String		ACTION_CANCEL				= "com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.action.CANCEL";

	/**
	 * Receivers must register for these exact action strings, which are built from
	 * getActionPrefix(); the ACTION and EXTRA keys are written out in full instead.
	 */
	private	static final String		BROADCAST_PLAYLIST_LOADED			= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private	static final String		BROADCAST_PLAYLIST_NOT_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private	static final String		BROADCAST_PLAYLIST_EXPANDED			= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private	static final String		BROADCAST_PLAYLIST_SAVED			= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private	static final String		BROADCAST_ERROR						= getActionPrefix() + "broadcast.ERROR";
	private	static final String		EXTRA_STATUS						= "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";

	private	static final String		EXTRA_FILENAME				= "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
	private	static final String		EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private	static final String		EXTRA_FILES_RES_ID			= "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
	private	static final String		EXTRA_TITLES_RES_ID			= "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
	private	static final String		EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private	static final String		EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private	static final String		EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private	static final String		EXTRA_PLAYLIST_ID			= "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	private	static final long		DEFAULT_MAX_AGE__MILLISECS	= (24 * 60 * 60 * 1000);	// i.e. a day

	/**
	 * The worker writes this field in onHandleIntent, and onDestroy reads it on the main thread,
	 * so it is volatile.
	 */
	private	volatile PlaylistStatus						status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker between steps.
	 */
	private	volatile boolean								cancelled;
	private	volatile Playlist.PlaylistLoader				playlistLoader;
	private	volatile Playlist.PlaylistBuilder				playlistExpander;
	private					LocalBroadcastManager	broadcaster;

	// The playlist last loaded or expanded, shared with callers.
	private	static 	Playlist								currentPlaylist;

	/**
	 * The worker writes this after a successful load or expand. Because it is static, the value
	 * outlives this service instance, which IntentService stops once its queue is empty.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio372692_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * The name given to super names the worker thread.
	 */
	public Audio372692_PlaylistManager() {
		super("Audio372692_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it being
		// set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is left running so a save in progress is not cut off.
		// Otherwise a load or save still underway is marked CANCELLED.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.Command.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is still busy with an earlier intent. The CANCEL intent is still
			// queued by super and ignored later.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.Command.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String 						action 							= intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String   filename                = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing. createLoadIntent passes 0, which
				// turns the age check off.
				final long     maxAgeInMilliseconds    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE__MILLISECS);
				Playlist result;
				if(filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeInMilliseconds);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel is dropped and is not made current.
					if(cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(result != null) {
						if(result != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so a receiver
							// that calls getCurrentPlaylist sees the new one.
							setCurrentPlaylist(result);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// EXTRA_STATUS carries whatever status loadPlaylist set, for example STALE
						// or NOT_FOUND, so receivers can tell a stale file from a missing one.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename is reported as an error without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist;
				final Playlist workingPlaylist = getCurrentPlaylist();
				final String existingPlaylistId;
				if(workingPlaylist != null) {
					existingPlaylistId = workingPlaylist.id;
					// Each of the four resource IDs defaults to 0 when its extra is absent, so
					// callers are expected to supply all of them.
					final int               filesResId                  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int               descriptionsResId           = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int               titlesResId                 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int               trackTypesResId             = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String            saveFilename                = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename that is not empty.
					final boolean           saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends the request here, before
					// any resources are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						newPlaylist = null;
						return;
					} else if(workingPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// The builder is stored in the field so onStartCommand and onDestroy
							// can cancel it. It is seeded with the current playlist's id and
							// title, and its metadata is copied over below.
							playlistExpander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.title);
							if(playlistExpander != null) {
								final String[]  files                       = resources.getStringArray(filesResId);
								final String[]  titles                      = resources.getStringArray(titlesResId);
								final String[]  descriptions                = resources.getStringArray(descriptionsResId);
								final String[]  tracktypes                  = resources.getStringArray(trackTypesResId);
								playlistExpander.author = workingPlaylist.author;
								playlistExpander.description = workingPlaylist.description;
								playlistExpander.category = workingPlaylist.category;
								playlistExpander.image = workingPlaylist.image;
								playlistExpander.folder = workingPlaylist.folder;
								// The arrays are passed in the order files, titles, descriptions,
								// track types.
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// If newPlaylist is null it means the EXPANSION FAILED (it doesn't mean cancelled!):
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The id was captured before building, so the error names the playlist
						// that was being expanded.
						broadcastError(null, existingPlaylistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the expanded playlist, before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if(saveAfterExpanding) {
							// The save runs right after the EXPANDED broadcast. It moves status to
							// SAVING and then to SAVED or ERROR_SAVING, and sends a second
							// broadcast.
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist checks for a null playlist or empty filename itself and reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough. Each outcome sets its own status, but a plain cancel leaves status at LOADING for
	 * the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist result;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				final long  now                 = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					result = null;
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long    age                 = now - playlistLoader.timestamp;
					// A maxAge of 0 or less skips the check. For example, with a max of 86,400,000
					// and a file written 90,000,000 ms earlier, age exceeds the max and the result
					// is STALE. A negative age, meaning a timestamp in the future, is also STALE.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller makes it current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch(FileNotFoundException    e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Every failure path, whether bad arguments or an IOException, ends with ERROR_SAVING and an
	 * error broadcast. Success broadcasts SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the shared field, so onDestroy sees it, but onDestroy leaves
			// it alone because status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(success) {
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Status is always set before any broadcast that reports it. Because commit() writes
	 * synchronously, a receiver that calls getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reads the same preferences file and key that saveStatus writes, and returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	static boolean	isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean	isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean	isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The long literal 0l matters, since getLongExtra would not read an int extra. A max age of 0
	 * means any saved file loads, however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio372692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS is read from the status field, so callers must call setStatus first. The
	 * filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}
