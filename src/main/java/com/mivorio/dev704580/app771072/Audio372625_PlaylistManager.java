/*
 * Background service that loads, expands and saves the shared current playlist, handling queued
 * intents one at a time on a worker thread. Cancel requests are handled at once in onStartCommand,
 * which flags the service and cancels the active loader or builder. Each step records a
 * PlaylistStatus in a field and in shared preferences, so the static helpers can read it from
 * other components. Results are sent as local broadcasts. Expand and save work on the static
 * currentPlaylist, so a load or another source must set it first.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous load/expand 
 * requests in a service on a separate handler thread.
 */
public class Audio372625_PlaylistManager extends IntentService {
	
	/**
	 * Must stay above the constants below. Static fields initialize in text order, so placed later
	 * it would still be null when they are built.
	 */
	private static final String actionPrefix = getActionPrefix();
    
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    
    public static final String PLAYLIST_LOADED_ACTION = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = actionPrefix + "broadcast.ERROR";
    
    public static final String EXTRA_STATUS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives a single service instance. Only a successful load or expand, or
     * setCurrentPlaylist, replaces it; expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistBuilder playlistExpander;
    /**
     * Nothing clears this flag, so after one cancel every later load or expand in
     * this instance reports cancelled.
     */
    volatile private boolean cancelled;
    
    /**
     * Set in onCreate, and every broadcast helper relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio372625_PlaylistManager() {
        super("Audio372625_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, playlistLoader holds the saver, so it is left alone to let the save
    	// finish.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
		    	if (playlistLoader.isLoading() || playlistLoader.isFinished()) {
		    		playlistLoader.state = Playlist.PlaylistLoader.Command.CANCELLED;
		    	}
	    	}
    	}
    	
    	if (playlistExpander != null) {
	    	if (playlistExpander.isRunning() || playlistExpander.isFinished()) {
	    		playlistExpander.cancel();
	    	}
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	if (intent != null) {
            final String action = intent.getAction();
	        
	        // Cancel is acted on here because intents passed to super are queued. In
	        // onHandleIntent, a cancel would only run after the work it is meant to stop.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.Command.CANCELLED;
	        	}
	        	
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	
	        	stopSelf();
	        }
    	}
    	
    	// Every intent is still queued, including cancel, which onHandleIntent then ignores.
    	return super.onStartCommand(intent, flags, startId);
   }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            
	        if (ACTION_LOAD.equals(action)) {
	        	Playlist playlist = null;
	        	
	        	// LOADING is stored before the filename check, so isLoadingOrExpanding reports
	        	// true at once.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// If the extra is missing, the default maximum age is one day (86,400,000 ms).
	        	// createLoadIntent passes 0, which turns the age check off.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	
	        	if (filename != null && !"".equals(filename)) {
	        		playlist = loadPlaylist(filename, maxAgeMillisecs);
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        	return;
	        	}
	        	
	        	// A result is thrown away if any cancel reached this instance, the loader or the
	        	// builder.
	        	if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
		        	if (playlist != null) {
		        		//Broadcast PLAYLIST_LOADED
			        	if (playlist != null) {
			            	Intent i = new Intent();
			                i.setAction(PLAYLIST_LOADED_ACTION);
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                i.putExtra(EXTRA_FILENAME, filename);
			                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcastManager.sendBroadcast(i);
			            }
			        }
		        	else {
		        		//Broadcast PLAYLIST_NOT_LOADED
		            	Intent i = new Intent();
		                i.setAction(PLAYLIST_NOT_LOADED_ACTION);
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
		                // or ERROR_LOADING.
		                i.putExtra(EXTRA_STATUS, status.name());
		                i.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(i);
		        	}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        	return;
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	Playlist expandedPlaylist = null;
	    		
		       	setStatus(PlaylistStatus.EXPANDING);
		       	
		       	// Expansion builds on the playlist already held and adds tracks from four
		       	// string-array resources whose ids come in the intent.
		       	Playlist playlist = currentPlaylist;
		       	
		       	if (playlist != null) {
		       		String playlistId = playlist.id;
		       		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		       		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		       		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		       		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		       		String filename = intent.getStringExtra(EXTRA_FILENAME);
		       		// An empty filename turns saving off. A null filename still reads the flag,
		       		// and savePlaylist then reports ERROR_SAVING.
		       		boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
		    		
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlist.id);
			        	return;
		    		}
			        else if (playlist != null) {		        	
			        	Resources resources = this.getResources();
			        	if (resources != null) {
			        		// The builder is kept in a field so a cancel arriving during the build
			        		// can stop it.
			        		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			        		if (playlistExpander != null) {
			        			String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		playlistExpander.author = playlist.author;
					    		playlistExpander.category = playlist.category;
					    		playlistExpander.description = playlist.description;
					    		playlistExpander.image = playlist.image;
					    		playlistExpander.folder = playlist.folder;
				    			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
			        }
			        
			    	// A cancel during the build is reported as CANCELLED_EXPANDING, and no result
			    	// is published.
			    	if (playlistExpander != null && playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
			        	return;
			    	}
			        
			        if (expandedPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	
			        	// AudioService is told before the broadcast goes out and before
			        	// currentPlaylist is replaced.
			        	AudioService.onPlaylistExpanded(expandedPlaylist);
			        	
			        	if (expandedPlaylist != null) {
			        		//Broadcast PLAYLIST_EXPANDED
			        		Intent i = new Intent();
			        		i.setAction(PLAYLIST_EXPANDED_ACTION);
			        		i.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = expandedPlaylist;
			        		i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		broadcastManager.sendBroadcast(i);
			        	}
				        
				        // The save runs after the broadcast on this same thread, so
				        // PLAYLIST_SAVED, or an error, follows PLAYLIST_EXPANDED.
				        if (saveAfterExpanding) {
				        	savePlaylist(expandedPlaylist, filename);
				        }
			        }
			        else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
			        }
		       	}
		       	else {
		       		// Nothing has been loaded yet, so the error carries no playlist id.
		       		setStatus(PlaylistStatus.ERROR_EXPANDING);
		       		broadcastError(null, null);
		       	}
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	// A null current playlist or an empty filename ends in ERROR_SAVING inside
	        	// savePlaylist.
	        	savePlaylist(currentPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand
        	}
    	}
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// A new loader replaces the field on each call, so a cancel always reaches the latest one.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// The time is taken before loading, so the time spent loading does not count
    			// toward the file's age.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			boolean cancelled = playlistLoader.isCancelled();
    			boolean failed = playlistLoader.hasFailed();
    			if (!cancelled && !failed) {
    				long age = now - playlistLoader.timestamp;
    				
        			// Example: maxAge 86,400,000 with a timestamp 25 hours old gives an age of
        			// 90,000,000, so the result is STALE and null is returned. A timestamp in the
        			// future, with a negative age, is stale too. A maxAge of 0 or less skips the
        			// check.
        			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
        			}
        			else {
        				playlist = playlistLoader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				
        				// Set the Playlist in the service
        				AudioService.onPlaylistLoaded(playlist);
        			}
    			}
    			else if (failed) {
    				// A load that was cancelled but did not fail leaves the status at LOADING. The
    				// caller detects the cancel through isCancelled.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException ex) {
    			// FileNotFoundException must be caught before IOException, of which it is a
    			// subclass, or NOT_FOUND would never be set.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
            catch (IOException ex) {
                ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// The loader field is reused to write the file, which is why onDestroy skips it while
	    	// the status is SAVING.
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader != null) {
	        	try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					// The return skips the error path below. Every other path, including an
					// IOException, ends in ERROR_SAVING.
					return;
				}
	            catch (IOException ex) {
	                ex.printStackTrace();
	            }
	        }
    	}
        
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	/**
	 * The field serves this instance's broadcasts, and the stored copy serves readStatus callers
	 * in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	putStatus("STATUS", status);
	}
    
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev704580.app771072.Audio372625.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
        		// commit writes synchronously, so the stored status is current before the next
        		// step runs on this worker thread.
        		editor.commit();
        	}
        }
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev704580.app771072.Audio372625.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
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
    
    static Intent createLoadIntent(Context context, String filename ) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio372625_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the staleness check off, so any file that reads without error
		// is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    private void broadcastSaved(String filename) {
    	Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastError(String filename, String playlist_id) {
    	Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set the status before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(i);
    }
    
    public static String getActionPrefix() {
		return "com.mivorio.dev704580.app771072.Audio372625.PlaylistManager.";
	}
}
