/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting
 * progress as a PlaylistStatus that is held in a field and also written to private
 * SharedPreferences, so static helpers can query it from any ContextWrapper. Requests arrive as
 * intents with LOAD, EXPAND, SAVE or CANCEL actions. onHandleIntent dispatches them and announces
 * results as local broadcasts carrying status, filename and playlist id extras. The loaded or
 * expanded playlist lives in a static field shared with callers. CANCEL is acted on in
 * onStartCommand on the main thread by setting flags that the worker checks after its work.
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

public class Audio372685_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use PREFIX while extra keys use EXTRA_PREFIX, so receivers must
	 * match these exact strings.
	 */
	private static final String PREFIX = "com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app771072.PlaylistManager.";
	
	private static final String PLAYLIST_LOADED_BROADCAST =
		PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
		PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST =
		PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST =
		PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST =
		PREFIX+"broadcast.ERROR";
	
	private static final String LOAD_ACTION =
		PREFIX+"action.LOAD";
	private static final String FILENAME_EXTRA =
		EXTRA_PREFIX+"extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA =
		EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS_EXTRA =
		EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA =
		EXTRA_PREFIX+"extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
		EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	private static final String EXPAND_ACTION =
		PREFIX+"action.EXPAND";
	private static final String FILES_RES_ID_EXTRA =
		EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA =
		EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
		EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

	private static final String SAVE_ACTION =
		PREFIX+"action.SAVE";

	private static final String CANCEL_ACTION =
		PREFIX+"action.CANCEL";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread. Status should only change through setStatus so that
	 * the field and the stored preference stay in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	
	/**
	 * EXPAND and SAVE both act on this static playlist, so a successful LOAD or a
	 * setCurrentPlaylist call must come first, or EXPAND reports ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio372685_PlaylistManager() {
		super(Audio372685_PlaylistManager.class.getSimpleName());
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// When nothing has been stored yet, the result is UNKNOWN.
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
				"com.mivorio.dev704580.app771072.Audio372685.PlaylistManager",
				MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				rv = PlaylistStatus.valueOf(s);
			}
		}
		return rv;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last value written by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pls = readStatus(cw);
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pls = readStatus(cw);
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, c,
				Audio372685_PlaylistManager.class);
		// Intents built without the max-age extra fall back to the one-day default in
		// onHandleIntent.
		i.putExtra(Audio372685_PlaylistManager.FILENAME_EXTRA, filename);
		//A max age of 0 disables the staleness check when loading.
		i.putExtra(Audio372685_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0l);
		return i;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Cancel work still in progress, but never interrupt a save.
		if(
			status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving())
		) {
			loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	//Cancellation is handled here rather than in onHandleIntent so that it
	//takes effect while a queued request is still being processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(CANCEL_ACTION.equals(action)) {
				// Once set, this flag stays true for the rest of the service instance's life. Any
				// LOAD or EXPAND request handled afterwards by the same instance is therefore
				// reported as cancelled.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if(LOAD_ACTION.equals(action)) {
			//Check mandatory and optional arguments
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// 86400000 ms is 24 hours.
			final long DEFAULT_MAX_AGE_MILLIS = 86400000l;
			long maxAgeMillis =
				intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLIS);
			// A missing or empty filename sets ERROR_LOADING before any file access, and the error
			// broadcast carries that status.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			//Do work
			Playlist result = loadPlaylist(filename, maxAgeMillis);
			//Check result and send broadcast notification
			if(
				cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())
			) {
				// Cancellation is checked before the result, so a load that returned a playlist is
				// still reported as CANCELLED_LOADING. An expander left cancelled by an earlier
				// request in this instance also counts here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(result == null) {
				// STATUS_EXTRA carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING. It can also be FRESH, when getPlaylist yielded null.
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(STATUS_EXTRA, status.name());
				broadcast.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else {
				if(result != null) {
					// The current playlist is replaced only on a successful, uncancelled load.
					setCurrentPlaylist(result);
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcast.putExtra(PLAYLIST_ID_EXTRA, result.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if(EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			Playlist currentPl = currentPlaylist;
			if(currentPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = currentPl.id;
			// A missing id defaults to 0, which getStringArray cannot resolve, so callers must
			// supply all four resource ids.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String filename =
				intent.getStringExtra(FILENAME_EXTRA); //can be null
			// Saving needs a non-empty filename and the flag. A null filename with the flag set
			// still passes this check, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding =
				!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPl.id);
				return;
			}
			else if(currentPl != null) {
				Resources res = getResources();
				if(res != null) {
					// The builder is kept in a field so that onStartCommand or onDestroy can
					// cancel it while addTracks or build is running.
					expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.title);
					if(expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						//Copy the playlist's settings to the expander
						expander.description = currentPl.description;
						expander.category = currentPl.category;
						expander.author = currentPl.author;
						expander.image = currentPl.image;
						expander.folder = currentPl.folder;
						result = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation takes precedence over a null result, so the status is
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if(result == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				// EXPANDED is stored before AudioService is told and before the shared playlist is
				// swapped.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded result, before it replaces the current
				// playlist.
				AudioService.onPlaylistExpanded(result);
				if(result != null) {
					setCurrentPlaylist(result);
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PLAYLIST_ID_EXTRA, result.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if(saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
		}
		else if(SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(currentPlaylist, filename);
		}
		else if(CANCEL_ACTION.equals(action)) {
			//handled in onStartCommand
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeds and passes the age check; otherwise it
	 * returns null with the reason left in status. The age is startLoading minus the file's
	 * timestamp. For example, with a max age of 86400000 and a file saved two days before the
	 * start, delta is 172800000, so the result is STALE and null. A timestamp later than the start
	 * also counts as stale. A max age of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rv = null;
		// Stored in the field so that cancel requests and onDestroy can reach the running load.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long startLoading = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long delta = startLoading - loader.timestamp;
					
					if(maxAgeMillis > 0l && (delta < 0l || delta > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						rv = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rv); //can be null
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rv;
	}
	
	/**
	 * Any path that does not return early ends with ERROR_SAVING and an error broadcast: a null
	 * playlist, a null or empty filename, or an IOException. The new loader replaces the field,
	 * and onDestroy does not cancel it while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so callers must call setStatus before
		// broadcasting an error.
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus s) {
		// The field is updated first, then the preference. commit writes synchronously, so
		// readStatus sees the new value once this returns.
		status = s;
		saveStatus("STATUS", s);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev704580.app771072.Audio372685.PlaylistManager",
				MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Exposes only the action and broadcast prefix; extra keys use a different prefix.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
		
}
