/*
 * Runs playlist jobs one at a time on an IntentService worker thread. A load intent reads a
 * playlist file through Playlist.PlaylistLoader and keeps it only if it is within a maximum age.
 * An expand intent builds a new playlist from four string-array resources on top of the static
 * current playlist, and a save intent writes the current playlist to a file. Outcomes go out as
 * local broadcasts carrying a filename, playlist id or status name, and every status change is
 * also stored in private SharedPreferences so the static query helpers can read progress from any
 * context. Cancel intents are handled in onStartCommand on the calling thread before queueing, so
 * they can reach a job that is already running.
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

public class Audio372675_PlaylistManager extends IntentService
{
	/**
	 * Extra keys read from incoming intents; FILENAME is also put on outgoing broadcasts so
	 * receivers can match a result to its request.
	 */
	public final static String FILENAME = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
	public final static String MAX_AGE_MILLISECS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String FILES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
	public final static String TITLES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy, hence volatile;
	 * each load or save replaces the loader, so cancellation only reaches the latest one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus keeps it and the stored preference in step, and
	 * sendErrorBroadcast reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances: load and expand replace it, save reads it, and
	 * expand fails unless it is already set.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The prefix also serves as the SharedPreferences file name used by saveStatus and getStatus.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev704580.app771072.Audio372675.PlaylistManager."; }
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	final static String EXTRA_STATUS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Audio372675_PlaylistManager()
	{
		super("Audio372675_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is left running while status is SAVING so stopping the service does not cut a
		// write short; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isFinished()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Caught here rather than in onHandleIntent because the worker thread is busy with the
			// job being cancelled.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME);
			// Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent sends 0,
			// which turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading because a cancel can arrive while loader.load is still
			// running.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// The broadcast carries the status loadPlaylist left behind: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers can fetch the playlist through
				// getCurrentPlaylist.
				currentPlaylist = playlist;
				broadcast.putExtra(FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
				// AudioService.onPlaylistLoaded(playlist) is called from loadPlaylist
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null)
				playlistId = playlist.id;
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// Each id must name a string-array resource; getStringArray throws
			// Resources.NotFoundException otherwise, and nothing here catches it.
			final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(FILENAME);
			// An empty filename forces no save, but a null filename keeps the extra's value;
			// savePlaylist then rejects null with ERROR_SAVING and an error broadcast.
			final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				playlist = null;
				return;
			}
			else if (playlist != null)
			{
				Resources r = getResources();
				if (r != null)
				{
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null)
					{
						String [] files = r.getStringArray(filesResId);
						String [] titles = r.getStringArray(titlesResId);
						String [] descriptions = r.getStringArray(descriptionsResId);
						String [] trackTypes = r.getStringArray(trackTypesResId);
						// Copy the source playlist's details to the expander before building
						expander.folder = playlist.folder;
						expander.title = playlist.title;
						expander.image = playlist.image;
						expander.description = playlist.description;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else
						playlist = null;
				}
				else
					playlist = null;
			}
			// Checked after build because a cancel from onStartCommand can stop the builder
			// partway.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the new playlist before the broadcast goes out.
				AudioService.onPlaylistExpanded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Saving runs in the same worker call, after the EXPANDED broadcast, and emits its own
			// SAVED or error broadcast.
			if (saveAfterExpanding)
				savePlaylist(playlist, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Writes whatever playlist is current when this intent is handled, so a save queued
			// after a load or expand stores that result.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
		}
	}

	/**
	 * Returns null on cancel, failure, missing file, I/O error or stale data, leaving the reason
	 * in status; for example with maxAge 86,400,000 and a file stamped two days ago, age is
	 * 172,800,000, so it ends STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// Taken before load, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null; a cancel leaves the status unchanged.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, counts as STALE unless
				// maxAge is zero or less, which accepts any age.
				if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader so onDestroy sees isSaving on this one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
	}

	/**
	 * commit writes synchronously, so other components calling getStatus see the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
		// the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio372675_PlaylistManager.class);
		intent.putExtra(Audio372675_PlaylistManager.FILENAME, filename);
		// A max age of 0 means a loaded file is never treated as stale.
		intent.putExtra(Audio372675_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Reports the current status field, so callers set the status first.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
