/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each job records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll it through the static
 * readers. Results go out as local broadcasts named from getActionPrefix. Loaded or expanded
 * playlists become the static current playlist that EXPAND and SAVE later use. A CANCEL intent is
 * acted on in onStartCommand, outside the queue, so it can reach work already running.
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

public class Audio372690_PlaylistManager extends IntentService
{
	/**
	 * Loader and builder of the job in progress; volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by CANCEL and not cleared in this class, so LOAD and EXPAND jobs handled later by the
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it, EXPAND builds on it
	 * and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	private static final String SHARED_PREFERENCES = "com.mivorio.dev704580.app771072.Audio372690.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL"; broadcasts are the prefix plus "broadcast." and a name such as
	 * PLAYLIST_LOADED or ERROR.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev704580.app771072.Audio372690.PlaylistManager.";
	}

	public Audio372690_PlaylistManager()
	{
		super("Audio372690_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so a save in progress is not cancelled
		// when the service stops; otherwise a running load is flagged cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isRunning() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
		}
		if (builder != null)
		{
			if (builder.isRunning() || builder.isFinished())
				builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL here reaches the job
	 * currently inside onHandleIntent instead of waiting behind it. The intent still goes to super
	 * and is queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent == null ? null : intent.getAction();
		if (action != null)
		{
			if (("" + getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (("" + getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME");
				// The default limit is 24 h = 86,400,000 ms; buildLoadIntent sends 0, which turns
				// the age check off.
				long maxAge = intent.getLongExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any of the three cancel signals wins over the load result, even when a playlist
				// was returned.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (builder == null || !builder.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent messageIntent = new Intent();
							messageIntent.setAction(getActionPrefix() + "broadcast" +
									".PLAYLIST_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
							messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(messageIntent);
						}
					}
					else
					{
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix() + "broadcast" +
								".PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example NOT_FOUND,
						// STALE or ERROR_LOADING.
						messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS", status.name());
						messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(messageIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (("" + getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a playlist already loaded; without one the error broadcast
				// carries no playlist id.
				Playlist basePlaylist = currentPlaylist;

				String playlistId = null;
				if (basePlaylist != null)
				{
					playlistId = basePlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each extra names a string-array resource; an absent extra yields 0.
				int filesId = intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleId = intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionId = intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typeId = intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				{
					// A null filename also passes this test and reads the flag; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (basePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder is stored in the field before building so a CANCEL arriving
						// during addTracks or build can reach it.
						builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (builder != null)
						{
							String[] fileList = resources.getStringArray(filesId);
							String[] titleList = resources.getStringArray(titleId);
							String[] descriptionList = resources.getStringArray(descriptionId);
							String[] typeList = resources.getStringArray(typeId);

							// Only the tracks come from the resources; the other metadata is
							// carried over from the base playlist.
							builder.description = basePlaylist.description;
							builder.author = basePlaylist.author;
							builder.category = basePlaylist.category;
							builder.image = basePlaylist.image;
							builder.folder = basePlaylist.folder;
							playlist = builder.addTracks(fileList, titleList, descriptionList, typeList).build();
						}
					}
				}
				// Checked after build because a cancel can land while tracks are being added.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					// AudioService gets the playlist before the broadcast goes out and before the
					// current playlist is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix() + "broadcast" +
								".PLAYLIST_EXPANDED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(messageIntent);
					}
					// save the expansion if flag is set
					if (saveAfterExpanding)
					{
						// A failed save here broadcasts ERROR after PLAYLIST_EXPANDED was already
						// sent.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (("" + getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME");
				// Writes whatever is current; with no current playlist savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (("" + getActionPrefix() + "action.CANCEL").equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		// Kept in the field so the cancel paths can flag it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so time spent loading is not counted in the age. Example:
				// maxAge 3,600,000 and a timestamp 4,000,000 ms before now gives STALE; a
				// timestamp later than now gives a negative age, also STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves status at LOADING and returns null; onHandleIntent then
				// sees the cancel and sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist builtPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(builtPlaylist);
					return builtPlaylist;
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught first to be told
				// apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Invalid input falls through to the ERROR_SAVING lines at the end of this method.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// error
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the save, so onDestroy's SAVING check and a CANCEL both
			// target this object.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES,
				MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so static readers in other components see the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES,
				MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
			{
				// valueOf throws for a stored name that matches no PlaylistStatus constant.
				String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 means a saved playlist loads however old its timestamp is.
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio372690_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(final String filename)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(getActionPrefix() + "broadcast" +
				".PLAYLIST_SAVED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(messageIntent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(getActionPrefix() + "broadcast" +
				".ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which stage failed, since every failure uses the same
		// ERROR action.
		messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			messageIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(messageIntent);
	}
}
