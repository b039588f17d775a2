package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app771072.Playlist.PlaylistBuilder;
import com.mivorio.dev704580.app771072.Playlist.PlaylistLoader;
import com.mivorio.dev704580.app771072.Playlist.PlaylistLoader.Command;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is also
 * acted on in onStartCommand, on the main thread, so it can reach a job that is already running.
 * Each status change is also written to shared prefs, so other components can query it through the
 * static readers without binding.
 */
public class Audio372676_PlaylistManager extends IntentService {

	// ----------------------------------------------------------------------------
	// Fields and constants
	// ----------------------------------------------------------------------------
	
	private LocalBroadcastManager broadcastManager;
	
	// the decoded playlist
	private static Playlist currentPlaylist;	
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	volatile private PlaylistLoader loader;
	volatile private PlaylistBuilder expander;
	volatile private boolean cancelled;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** action prefix */
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app771072.Audio372676.PlaylistManager.";

	/** local broadcast id prefix */
	private static final String BROADCAST_ID_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/** extra prefix */
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app771072.PlaylistManager.extra.";
	
	/** action strings */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	/** local broadcast strings */
	private static final String PLAYLIST_LOADED = BROADCAST_ID_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_ID_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_ID_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_ID_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR = BROADCAST_ID_PREFIX + "ERROR";
	
	/** action extra strings */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** local broadcast result extra strings */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // status of the last transaction
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // ID of the playlist that was loaded/expanded

	// ----------------------------------------------------------------------------
	// Static methods
	// ----------------------------------------------------------------------------	
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// ----------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public Audio372676_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Audio372676_PlaylistManager");
	}
	
	// ----------------------------------------------------------------------------
	// Overrides
	// ----------------------------------------------------------------------------
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result broadcast goes through this manager, so it stays inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer created by savePlaylist, so it is not
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Command.CANCELLED;
				}
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Nothing ever resets this flag, so any later LOAD or EXPAND handled by this
				// instance is also reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Command.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// we want to load a playlist file
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit defaults to 86400000 ms (24 hours). createLoadIntent
				// passes 0, which means no age limit.
				final long maxDownloadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxDownloadAge);
					// have we been cancelled?
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// decoded loaded succesfully
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							} 
						} else {
							// decoded load failed
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason for the failure, e.g. STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}										
				} else {
					// bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept so the error broadcasts below can still carry the playlist id.
					final String id = playlist.id;
					// All four array ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int expandFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int expandTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int expandDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int expandTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					// has the expand action been cancelled before we get to expand?
					Playlist expandedPlaylist = null;
					// This catches a cancel that arrived before the expand started. No expander is
					// built in that case.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {						
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {									
								final String[] fileList = resources.getStringArray(expandFilesResId);
								final String[] titleList = resources.getStringArray(expandTitlesResId);
								final String[] descriptionList = resources.getStringArray(expandDescriptionsResId);
								final String[] trackTypeList = resources.getStringArray(expandTrackTypesResId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.folder = playlist.folder;
								expandedPlaylist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}
					// has the expand action been cancelled while expanding
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							// decoded expanded successfully
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast goes out.
								setCurrentPlaylist(expandedPlaylist);
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							} 							
							
							// should we save the playlist now we've expanded it?
							if (saveAfterExpanding) {
								// Runs only after the EXPANDED broadcast. The status then moves on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
							
						} else {
							// decoded expand failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. A null playlist or an empty filename ends in
				// ERROR_SAVING plus an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do: cancelling is handled in onStartCommand
			}		
		}		
	}
	
	// ----------------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------------
	
	/**
	 * Decodes a playlist from the specified file. This call is synchronous, so run off
	 * the UI thread.
	 * 
	 * @param filename name of the file to decoded from
	 * @param maxDownloadAge maximum age of the file in milliseconds, or 0 for no limit
	 * @return the decoded playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxDownloadAge) {
		Playlist result = null;
		// Each load makes a new loader, so a CANCEL always reaches the one in use.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read's own duration does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// has the action been cancelled or failed?
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading cancelled - just do nothing; failed - ERROR_LOADING
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with a 86400000 ms limit, a file downloaded 90000000 ms ago is
					// STALE. A negative age, meaning the download time is unknown or in the
					// future, is also STALE. With a limit of 0 nothing is ever STALE.
					final long downloadAge = now - loader.timestamp;
					final boolean needsToDownload =
							// only when a maximum age is set
							(maxDownloadAge > 0)
							&& (
							// we don't know when this file was
							// last downloaded
							(downloadAge < 0)
							// or the file hasn't been downloaded
							// for longer than the maximum age
							|| (downloadAge > maxDownloadAge));
					
					if (needsToDownload) {				
						// the saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only here. A stale file returns null and leaves the status
						// at STALE.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it. It gives a missing file its own status, NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves the specified playlist
	 * 
	 * @param playlist the playlist to save
	 * @param filename the path of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			boolean saved = false;
			setStatus(PlaylistStatus.SAVING);
			// The writer is kept in the loader field, so a CANCEL during the write sets its state.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// This is reached only if write returned without throwing.
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (!saved) {
				// save failed
				setStatus(PlaylistStatus.ERROR_SAVING);							
				broadcastError(filename, null);
			}							
		} else {
			// bad filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * Sets status.
	 * 
	 * @param status
	 *            the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// Keeps the in-memory copy and the prefs copy in step. Broadcasts read the in-memory one.
		this.status = status;
		putStatusPref("STATUS", status);
	}
	
	private void putStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev704580.app771072.Audio372676.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());				
				// commit is synchronous, so the status is stored before the following broadcast.
				// This is acceptable because callers run on the worker thread.
				editor.commit();
			}
		}
	}
	
	// ----------------------------------------------------------------------------
	// Static (package private) methods
	// ----------------------------------------------------------------------------
	
	/**
	 * Reads the status from the shared prefs
	 * 
	 * @param context context
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev704580.app771072.Audio372676.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Is the expand busy?.
	 * 
	 * @param context context
	 * @return true if so, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist loader busy?.
	 * 
	 * @param context context
	 * @return true if so, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the playlist saver busy?.
	 * 
	 * @param context context
	 * @return true if so, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// ----------------------------------------------------------------------------
	// Static methods (for use by clients)
	// ----------------------------------------------------------------------------
	
	/**
	 * Creates an intent to start loading the specified media
	 * list.
	 * 
	 * @param context context
	 * @param file the playlist file
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio372676_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// An age limit of 0 turns off the staleness check, so a load started by this intent never
		// ends STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	private void broadcastSaved(String file) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(savedIntent);		
	}

	/**
	 * The error broadcast carries the current status. The filename and id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String file, String id) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			errorIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
