/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and a status string committed to shared preferences. LOAD reads a file
 * through Playlist.PlaylistLoader and rejects it when its stored timestamp is older than a maximum
 * age. EXPAND builds a new playlist from the last loaded or expanded one plus tracks from
 * string-array resources, then optionally saves it. SAVE writes the last playlist to a file. A
 * CANCEL intent is caught in onStartCommand on the main thread and seen by the worker through
 * volatile fields. Other components query progress through readStatus and its helpers.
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

public class Audio372683_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action names and broadcast actions; with its trailing dot removed it also names
	 * the shared-preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX_ = "com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.";
	/**
	 * Prefix for every extra key this service reads from or puts into intents.
	 */
	private static final String EXTRA_PREFIX_ = "com.mivorio.dev704580.app771072.PlaylistManager.";
	
	/**
	 * Playlist most recently loaded or expanded; EXPAND builds on it and SAVE writes it. Being
	 * static, it outlives any single service instance.
	 */
	private static Playlist lastPlaylist_;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Holds the loader of the current load or save, so either can be
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore_;
	private volatile Playlist.PlaylistBuilder playlistExpander_;
	private volatile PlaylistStatus status_;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it again for this instance.
	 */
	private volatile boolean cancelRequested_;
	
	private LocalBroadcastManager broadcastManager_;
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX_;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist_ = playlist;
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist_;
	}
	
	public Audio372683_PlaylistManager()
	{
		super("Audio372683_PlaylistManager");
		
		// Kept in memory only; nothing is written to preferences until the first setStatus call.
		status_ = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any broadcast is sent, because every result path uses it.
		broadcastManager_ = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// cancel a running load unless a save is in progress
		if( status_ != PlaylistStatus.SAVING && playlistStore_ != null )
		{
			// The loader is cancelled by writing its state field directly, which its isCancelled
			// check is then expected to observe.
			if( playlistStore_.isRunning() || playlistStore_.isPending() ) playlistStore_.state = Playlist.PlaylistLoader.Command.CANCELLED;
		}
		
		if( playlistExpander_ != null && ( playlistExpander_.isRunning() || playlistExpander_.isPending() ) ) playlistExpander_.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			// Handling CANCEL here, before the intent is queued, lets it act at once instead of
			// waiting behind queued work. The intent still goes to super, so it also reaches
			// onHandleIntent, where it does nothing.
			if( (ACTION_PREFIX_ + "action.CANCEL").equals(action) )
			{
				cancelRequested_ = true;

				// cancel any running work and stop the service
				if( playlistStore_ != null ) playlistStore_.state = Playlist.PlaylistLoader.Command.CANCELLED;
				if( playlistExpander_ != null ) playlistExpander_.cancel();
				
				// Stopping triggers onDestroy, which cancels any loader or builder that is still
				// running or pending.
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
		    final String action = intent.getAction();

		    if( (ACTION_PREFIX_ + "action.LOAD").equals(action) )
		    {
				// Status is set before the filename is checked, so readers briefly see LOADING
				// even for a request that is rejected.
				setStatus(PlaylistStatus.LOADING);
		    	
				final String filename = intent.getStringExtra( EXTRA_PREFIX_ + "extra.FILENAME" );
				
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra( EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );
				
				// A null or empty filename fails before any loader is created; a null filename is
				// left out of the error broadcast.
				if( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendErrorBroadcast( filename, null );
					
					return;
				}
				
				final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
				
				// Checked after loading, so a cancel that arrived during the load wins over the
				// result, even if a playlist was read.
				if( cancelRequested_ || ( playlistStore_ != null && playlistStore_.isCancelled() ) || ( playlistExpander_ != null && playlistExpander_.isCancelled() ) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					sendErrorBroadcast( filename, null );
					
					return;
				}
				
				// Null means STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra tells receivers
				// which.
				if( playlist == null )
				{
					Intent broadcast = new Intent();
					broadcast.setAction( ACTION_PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					
					broadcast.putExtra( EXTRA_PREFIX_ + "extra.STATUS", status_.name() );
					broadcast.putExtra( EXTRA_PREFIX_ + "extra.FILENAME", filename );
					
					broadcastManager_.sendBroadcast(broadcast);

					return;
				}

				// announce the loaded playlist
				Intent broadcast = new Intent();
				broadcast.setAction( ACTION_PREFIX_ + "broadcast.PLAYLIST_LOADED" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				
				// Stored before the broadcast goes out, so a receiver calling getLastPlaylist gets
				// this playlist.
				setLastPlaylist(playlist);
				
				broadcast.putExtra( EXTRA_PREFIX_ + "extra.FILENAME", filename );
				broadcast.putExtra( EXTRA_PREFIX_ + "extra.PLAYLIST_ID", playlist.id );
				
				broadcastManager_.sendBroadcast(broadcast);

		    }
		    else if( (ACTION_PREFIX_ + "action.EXPAND").equals(action) )
		    {
		    	setStatus(PlaylistStatus.EXPANDING);

		    	// EXPAND needs an earlier LOAD or EXPAND; with none, control falls through to
		    	// ERROR_EXPANDING with no playlist id.
		    	final Playlist basePlaylist = getLastPlaylist();
		    	
		    	String playlistId = null;
		    	Playlist expandedPlaylist = null;
		    	String filename = null;
		    	boolean saveResult = false;

		    	if( basePlaylist != null )
		    	{
		    		playlistId = basePlaylist.id;
		    	
			    	// Each resource id defaults to 0 when its extra is absent.
			    	final int filesResId = intent.getIntExtra( EXTRA_PREFIX_ + "extra.FILES_RES_ID", 0 );
			    	final int titlesResId = intent.getIntExtra( EXTRA_PREFIX_ + "extra.TITLES_RES_ID", 0 );
			    	final int descriptionsResId = intent.getIntExtra( EXTRA_PREFIX_ + "extra.DESCRIPTIONS_RES_ID", 0 );
			    	final int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX_ + "extra.TRACK_TYPES_RES_ID", 0 );
			    	filename = intent.getStringExtra( EXTRA_PREFIX_ + "extra.FILENAME" );
			    	// Example: a null filename makes the equality test false, so the flag alone
			    	// decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
			    	saveResult = !( "".equals(filename) ) && intent.getBooleanExtra( EXTRA_PREFIX_ + "extra.SAVE_AFTER_EXPANDING", false );
			    	
			    	if( cancelRequested_ )
			    	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendErrorBroadcast( null, basePlaylist.id );

						return;
			    	}
			    	else if( basePlaylist != null )
			    	{
			    		Resources resources = getResources();
			    		if( resources != null )
			    		{
			    			// Kept in the field so CANCEL or onDestroy can cancel the builder
			    			// while tracks are added. The builder takes the base playlist's id and
			    			// title.
			    			playlistExpander_ = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
			    			if( playlistExpander_ != null )
			    			{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								
								Playlist.PlaylistBuilder builder = playlistExpander_;
				    			// Metadata and folder carry over from the base playlist.
				    			builder.description = basePlaylist.description;
				    			builder.category = basePlaylist.category;
				    			builder.author = basePlaylist.author;
				    			builder.image = basePlaylist.image;
				    			builder.folder = basePlaylist.folder;
				    			
				    			expandedPlaylist = builder.addTracks( files, titles, descriptions, trackTypes ).build();
			    			}
			    		}
			    	}
		    	
		    	
					// A cancel that arrived during the build wins over a built playlist.
					if( playlistExpander_ != null && playlistExpander_.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendErrorBroadcast( null, playlistId );

						return;
					}
					
		    	}
		    	
		    	if( expandedPlaylist != null )
		    	{
		    		setStatus(PlaylistStatus.EXPANDED);
					
		    		// Notified with the expanded playlist, before the last playlist is replaced.
		    		AudioService.onPlaylistExpanded(expandedPlaylist);

		    		if( expandedPlaylist != null )
		    		{
		        		Intent broadcast = new Intent();
		    			
		    			broadcast.setAction( ACTION_PREFIX_ + "broadcast.PLAYLIST_EXPANDED" );
		    			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		    			
		    			// Replacing the base means the next EXPAND builds on this expanded
		    			// playlist and a later SAVE writes it.
		    			setLastPlaylist( expandedPlaylist );
		    			
		    			broadcast.putExtra( EXTRA_PREFIX_ + "extra.PLAYLIST_ID", expandedPlaylist.id );
		    			
						broadcastManager_.sendBroadcast(broadcast);
		    		}
		    		
		    		if( saveResult )
		    		{
		    			// The save moves the status on to SAVING and then SAVED or ERROR_SAVING,
		    			// so the persisted status ends on a save state, not EXPANDED.
		    			savePlaylist( expandedPlaylist, filename );
		    		}
				
		    	}
		    	else
		    	{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendErrorBroadcast( null, playlistId );
		    	}
		    	
		    }
		    else if( (ACTION_PREFIX_ + "action.SAVE").equals(action) )
		    {
		    	setStatus(PlaylistStatus.SAVING);

		    	// May be null if nothing was loaded or expanded; savePlaylist then reports
		    	// ERROR_SAVING.
		    	Playlist playlist = getLastPlaylist();

		    	final String filename = intent.getStringExtra( EXTRA_PREFIX_ + "extra.FILENAME" );
		    	
		    	savePlaylist(playlist, filename);
		    }
		    else if( (ACTION_PREFIX_ + "action.CANCEL").equals(action)  )
		    {
		    	// already handled in onStartCommand
	    	}
		}
	}
	
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		
		// Each load gets a fresh loader, replacing any earlier one in the field so that a cancel
		// targets this load.
		playlistStore_ = new Playlist.PlaylistLoader();
		if( playlistStore_ != null )
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				
				playlistStore_.load( this, filename );
					
				if( !playlistStore_.isCancelled() && !playlistStore_.hasFailed() )
				{
					// a negative age means the stored timestamp lies in the future
					long age = now - playlistStore_.timestamp;
					// A maxAgeMillis of zero or less turns the check off. Example: with one day
					// (86,400,000 ms) and a timestamp 25 hours old, age is 90,000,000, which
					// exceeds the limit, so the playlist is STALE and null is returned.
					if( maxAgeMillis > 0L && ( age < 0L || age > maxAgeMillis ) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore_.getPlaylist( this );
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if( playlistStore_.hasFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e )
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }
	
	private void savePlaylist(Playlist playlist, String filename)
    {
    	if( playlist != null && filename != null && !"".equals(filename) )
    	{
			setStatus(PlaylistStatus.SAVING);

			// Also assigned to the field, so onDestroy sees the store while the status is SAVING
			// and leaves the save running.
			Playlist.PlaylistLoader playlistStore = playlistStore_ = new Playlist.PlaylistLoader( playlist );
			
			if( playlistStore == null )
			{
				return;
			}
			
			try
			{
				playlistStore.save( this, filename );
				
				setStatus(PlaylistStatus.SAVED);
				
				sendSavedBroadcast(filename);
				
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
    	}

		// Reached when the playlist or filename is invalid, or when writing throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
			
		sendErrorBroadcast(filename, null);
    }
	
	private void setStatus( PlaylistStatus status )
	{
		status_ = status;
		// Every change is persisted, so readStatus in other components sees the worker's progress.
		saveStatus( "STATUS", status_ );
	}
	
	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences settings = getSharedPreferences( ACTION_PREFIX_.substring( 0, ACTION_PREFIX_.length() - 1 ), Context.MODE_PRIVATE );
		if( settings == null ) return;
		
		SharedPreferences.Editor editor = settings.edit();
		if( editor == null ) return;
		
		editor.putString( key, status.name() );

		// commit writes synchronously, which is acceptable here since callers run on the worker
		// thread.
		editor.commit();
	}
	
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		final String STATUS_KEY = "STATUS";
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences( ACTION_PREFIX_.substring( 0, ACTION_PREFIX_.length() - 1 ), Context.MODE_PRIVATE );
		if( settings != null && settings.contains(STATUS_KEY) )
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/** 
	 * Check whether a load or an expansion is in progress.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		// Reads the persisted status rather than the in-memory field, so it works without a
		// service instance.
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create an intent to load a playlist from a file, regardless of its age.
	 * 
	 * @param context	Context to start service within
	 * @param filename	Name of the playlist file
	 * @return			Intent
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
    	Intent intent = new Intent( ACTION_PREFIX_ + "action.LOAD", null, context, Audio372683_PlaylistManager.class );
    	intent.putExtra( EXTRA_PREFIX_ + "extra.FILENAME", filename );
    	// A maximum age of 0 turns off the staleness check in loadPlaylist.
    	intent.putExtra( EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS", 0L );
    	
    	return intent;
	}
	
	private void sendSavedBroadcast( String filename )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( ACTION_PREFIX_ + "broadcast.PLAYLIST_SAVED" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		
		broadcast.putExtra( EXTRA_PREFIX_ + "extra.FILENAME", filename );
		
		broadcastManager_.sendBroadcast(broadcast);
	}
	
	private void sendErrorBroadcast( String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( ACTION_PREFIX_ + "broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		
		// The status names the reason for the error; the filename and playlist id are added only
		// when they are non-null.
		broadcast.putExtra( EXTRA_PREFIX_ + "extra.STATUS", status_.name() );
		if( filename != null ) broadcast.putExtra( EXTRA_PREFIX_ + "extra.FILENAME", filename );
		if( playlistId != null ) broadcast.putExtra( EXTRA_PREFIX_ + "extra.PLAYLIST_ID", playlistId );

		broadcastManager_.sendBroadcast(broadcast);
	}
}
