/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests act at once in onStartCommand. A load reads a file through PlaylistLoader
 * and keeps it only if it is young enough. An expand builds a new playlist from the loaded one
 * plus four string-array resources, and a save writes a playlist through PlaylistLoader. The
 * current playlist lives in a static field shared by all three. Each step records a PlaylistStatus
 * in memory and in shared preferences for other components to poll, and results go out as local
 * broadcasts.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev704580.app771072.Playlist.PlaylistBuilder;
import com.mivorio.dev704580.app771072.Playlist.PlaylistLoader;
import com.mivorio.dev704580.app771072.Playlist.PlaylistLoader.Command;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372633_PlaylistManager extends IntentService {

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * on the worker thread; volatile makes those cross-thread writes visible.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelRequested;
	/**
	 * broadcastError and the not-loaded broadcast copy this into their STATUS extra, so it must be
	 * set before they are sent.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives single intents and service instances: a load stores it, an
	 * expand reads and replaces it, a save writes it out.
	 */
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public Audio372633_PlaylistManager() {
		super(Audio372633_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so a save in progress can finish its write;
		// the expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING && null != loader) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Command.CANCELLED;
			}
		}
		if(null != expander) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * onHandleIntent only gets an intent after the current one finishes, so a cancel is caught
	 * here, before queueing, to flag and stop the loader or expander already running.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelRequested = true;
				if(null != loader) {
					loader.state = Command.CANCELLED;
				}
				if(null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// A missing age defaults to 86,400,000 ms, which is 24 hours; createLoadIntent
				// sends 0, which loadPlaylist treats as no limit.
				final long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
				if(null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel arriving after the
					// file was read still reports CANCELLED_LOADING and the playlist is not
					// published.
					if(cancelRequested || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							final Intent loadedBroadcastIntent = new Intent();
							loadedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							loadedBroadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
							loadedBroadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedBroadcastIntent);
						}
					} else {
						// A null result without cancellation means loadPlaylist set STALE,
						// NOT_FOUND or ERROR_LOADING, and that status goes in the STATUS extra.
						final Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
						notLoadedBroadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (null != playlist) {
					final String playlistId = playlist.id;
					// The defaults of 0 name no resource, so callers must pass all four ids;
					// getStringArray throws Resources.NotFoundException for an id that is not an
					// array resource.
					final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
					
					final Playlist expandedPlaylist;
					if(cancelRequested) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (null != playlist) {
							final Resources resources = getResources();
							if(null != resources) {
								// Stored in the field before use so a cancel on the main thread
								// can reach it. The id and title go through the constructor, and
								// the other metadata is copied from the loaded playlist.
								expander = new PlaylistBuilder(playlist.id, playlist.title);
								if(null != expander) {
									final String[] fileUrls = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.image = playlist.image;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.folder = playlist.folder;
									expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// On success the service is told first, then the static playlist is
						// replaced and PLAYLIST_EXPANDED is sent, and only then does the optional
						// save run, sending its own broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							final Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedBroadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedBroadcastIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);				
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever the static field holds now, which is the last loaded or expanded
				// playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					loadedPlaylist, 
					intent.getStringExtra(getExtraPrefix() + "FILENAME")
				);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * within the age limit, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way; every
	 * other outcome gives null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAgeMillisecs = now - loader.timestamp;
					// A limit of 0 or less accepts any age; otherwise the age must lie in 0..max.
					// With now 10,000, timestamp 4,000 and max 5,000, the age is 6,000, giving
					// STALE and null; a timestamp later than now gives a negative age, also STALE.
					if(
						maxAgeMillisecs <= 0L
							||
							(
								playlistAgeMillisecs >= 0L
									&&
									playlistAgeMillisecs <= maxAgeMillisecs
							)
					) {
						final Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// The loader was cancelled or failed without an exception, so null is returned; a
				// cancel leaves the status to the caller, a failure sets ERROR_LOADING.
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing. Otherwise the result is SAVED with PLAYLIST_SAVED, or ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(
			null == playlist
				||
				null == filename ||
				"".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; with status SAVING, onDestroy does not cancel it.
			loader = new PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes both to the field and to shared preferences, so readStatus can see
	 * it from outside this service.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev704580.app771072.Audio372633.PlaylistManager",
			Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the value is stored before setStatus returns and
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status last persisted by setStatus, or UNKNOWN if none was stored; the preferences
	 * name must match storeStatus. valueOf throws IllegalArgumentException for a stored name that
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.mivorio.dev704580.app771072.Audio372633.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if(null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Like the two checks below, this works from the persisted status, so any ContextWrapper can
	 * ask without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio372633_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Actions are this prefix plus a suffix such as "action.LOAD"; extras use the separate prefix
	 * below, and senders and receivers must build both the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app771072.Audio372633.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.mivorio.dev704580.app771072.PlaylistManager.extra.";
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set it first; the filename and id extras are
		// added only when non-null.
		intent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if(null != filename) {
			intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		}
		if(null != playlistId) {
			intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
