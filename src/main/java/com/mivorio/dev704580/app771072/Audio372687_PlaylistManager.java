/*
 * Runs playlist work for the app in the background: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file, each started
 * by an intent with the matching action. LOAD, EXPAND and SAVE run one at a time on the service's
 * worker thread, while CANCEL is caught on the main thread in onStartCommand so it reaches the job
 * already running. The static currentPlaylist links the steps: a successful load sets it, expand
 * reads it as the master and replaces it with the expanded copy, and save writes it out, so a load
 * or setCurrentPlaylist must come first. Each step records its state through setStatus, which
 * other components read back from shared preferences with the static status helpers, and reports
 * its outcome as a local broadcast.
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

public class Audio372687_PlaylistManager extends IntentService
{

	static final String ACTION_LOAD = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms, the age limit used when a LOAD intent carries no max-age
	 * extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREFS_NAME = "com.mivorio.dev704580.app771072.Audio372687.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * These four fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;


	
	public Audio372687_PlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super("Audio372687_PlaylistManager");	
	}

	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
	    currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast is sent, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't interrupt the saving...
		if (status != PlaylistStatus.SAVING)
		{			
			// While a save is under way the loader is left alone so the file write can finish;
			// otherwise a running load or save is cancelled.
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
			{			
				playlistStore.state = Playlist.PlaylistLoader.Command.CANCELLED;
			}
		}
		// The builder is cancelled even once it has finished, so a later isCancelled check in
		// onHandleIntent takes the cancelled path.
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isFinished()))
		{			
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here because onHandleIntent would only see this intent after the current job
			// ends; the intent is still queued below, but onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Nothing in this class clears the flag, so later LOAD or EXPAND intents handled
				// by the same instance also report cancellation.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.Command.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

			
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{					
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
									
					// Cancellation is checked after the load returns, through the CANCEL flag, the
					// loader or the builder, so a result that arrives after a cancel is dropped.
					if (!cancelled &&  
							(playlistStore == null || !playlistStore.isCancelled()) && 
							(playlistBuilder == null || !playlistBuilder.isCancelled())) 					
					{
						if (playlist != null)
						{
							if (playlist != null) 
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // currentPlaylist changes only on a successful, uncancelled load.
							    currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist last set: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
							broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}						
					}		
					else
					{
						// CANCELLED
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// The error broadcast carries status, so setStatus has to run first.
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				/**
				 * Use the current playlist as the master
				 */
				Playlist master = currentPlaylist;
				
				// With no current playlist there is nothing to expand, and the error broadcast
				// carries neither filename nor id.
				if (master != null)
				{
					String masterId = master.id;
					
					/** Resource IDs of the string arrays */
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving only happens when the flag is true and the filename is not empty. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, master.id);
						return;
					}
					else if (master != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// The builder starts from the master's id and title, so the expanded
							// playlist keeps the master's id, which the broadcast below reports.
							playlistBuilder = new Playlist.PlaylistBuilder(master.id, master.title);
							if (playlistBuilder != null)
							{
								String [] files = res.getStringArray(filesResId); 	
								String [] titles = res.getStringArray(titlesResId);
								String [] descriptions = res.getStringArray(descResId);
								String [] types = res.getStringArray(typesResId);
								
								Playlist.PlaylistBuilder builder = playlistBuilder;
								// The expanded copy keeps the master's description, category, folder and author.
								builder.description = master.description;
								builder.category = master.category;
								builder.folder = master.folder;
								builder.author = master.author;
								expanded = builder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					
					// The builder's cancel flag is checked before the result, so a build that
					// finished but was cancelled still reports CANCELLED_EXPANDING.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
											
						// Hand the expanded playlist over to the AudioService
						AudioService.onPlaylistExpanded(expanded);
						
						// Let the UI know that we have now finished fleshing it out
						if (expanded != null) 
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The expanded copy replaces the master as the current playlist before
						    // listeners are told.
						    currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						
						if (saveAfter)
						{
							// Saving runs on the same worker thread after the EXPANDED broadcast,
							// so listeners get a SAVED or error broadcast next.
							savePlaylist(expanded, filename);					
						}
					}
					else
					{
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, masterId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			}			
		}
	}

    /**
     * Returns the playlist only when it loaded without failure or cancel and is fresh enough;
     * otherwise returns null and leaves the reason in status. A maxAge of 0 or less turns the age
     * check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;
		// Kept in the field so CANCEL and onDestroy can reach the running load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{			
				// Read before load so the time spent loading is not counted in the age. For
				// example, with the default one-day limit, a file last modified 25 hours ago is
				// STALE.
				long now = System.currentTimeMillis();		
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long age = now - playlistStore.timestamp;
					// A negative age (timestamp later than now) counts as STALE unless maxAge
					// is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
							p = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							/**
							 * Hand the loaded playlist over to the AudioService.
							 */
							AudioService.onPlaylistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}			
			catch (FileNotFoundException ffe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
/***************************************************************/
// SAVE
/***************************************************************/
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Stays true on every path except a completed save, so each failure sends an error
		// broadcast.
		boolean error = true;
		
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Replacing playlistStore with the saving loader means the SAVING status protects
				// this write from onDestroy.
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if (playlistStore == null) return;
				try
				{
					playlistStore.save(this, filename);
					// SAVED is set and broadcast before error is cleared, so a completed save
					// never also sends an error broadcast.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					error = false;
				}		
				catch (IOException e)
				{
					e.printStackTrace();
				}			
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
/***************************************************************/
// PlaylistManager Status
/***************************************************************/

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and onDestroy inside this instance; the stored copy
		// serves other components through getStatus.
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String propertyName, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(propertyName, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored name is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if (settings != null)
		{			
			if (settings.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
/***************************************************************/
// Intent Builders
/***************************************************************/

	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Sends the LOAD intent explicitly to this service class.
		Intent loadIntent = new Intent(Audio372687_PlaylistManager.ACTION_LOAD, null, 
				context, Audio372687_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check in loadPlaylist off, so a file of any age
		// loads.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return loadIntent;
	}

	private void broadcastSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(broadcastIntent);				
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Let the UI know that an error occurred
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Only non-null values are added, so listeners must check for each extra.
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	

	public static String getActionPrefix()
	{
		// Gives the shared start of the ACTION_ and BROADCAST_ strings, not the EXTRA_ strings or
		// PREFS_NAME, which begin differently.
		return "com.mivorio.dev704580.app771072.Audio" + "372687" + ".PlaylistManager.";
	}
	
}
