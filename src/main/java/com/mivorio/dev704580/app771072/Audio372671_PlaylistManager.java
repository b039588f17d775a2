/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist file,
 * expanding the in-memory playlist with tracks taken from resource string arrays, and saving it to
 * a file. Each result goes back to listeners as a local broadcast carrying a status name, a file
 * name or a playlist id. The current playlist lives in a static field shared by all jobs, so a
 * load or an expand must succeed before a save has anything to write. Every status change is also
 * written to shared preferences, so the static query methods can report progress without a live
 * instance. A cancel intent is acted on as soon as it is delivered, flagging the running loader or
 * expander instead of waiting in the job queue.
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
  * An {@link IntentService} subclass that loads, expands and saves playlists in the background
  * and reports the results through local broadcasts.
  */
public class Audio372671_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, which also yields the preferences
     * file name; getActionPrefix returns it to other classes.
     */
    private static final String ACTION_PREFIX                   = "com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.";
    /**
     * onHandleIntent uses these actions to pick the job, except CANCEL, which onStartCommand acts
     * on before the intent is queued.
     */
    private static final String ACTION_LOAD                     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND                   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL                   = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Failures and cancellations both use ERROR; receivers tell them apart by the STATUS extra.
     */
    private static final String BROADCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so senders and receivers must use
     * these constants rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PARAM_FILENAME            = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECONDS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the four string arrays that the expand job reads; a missing extra reads as
     * 0.
     */
    private static final String EXTRA_PARAM_FILES_RES_ID        = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID       = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID  = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Holds a PlaylistStatus name() string, which PlaylistStatus.valueOf turns back into the
     * constant.
     */
    private static final String EXTRA_PARAM_STATUS              = "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID         = "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the prefs file is
     * "com.mivorio.dev704580.app771072.Audio372671.PlaylistManager".
     */
    private static final String SHARED_PREFS_FILENAME           = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_KEY_STATUS                 = "STATUS";
    
    /**
     * Static, so it is kept between jobs and service instances; only a successful load or expand,
     * or setCurrentPlaylist, replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist                     = null;
    
    /**
     * Volatile because jobs set it on the worker thread while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status                      = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by a new loader for each load and each save; onDestroy and a cancel request reach
     * it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and never cleared here, so any later load or expand on this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio372671_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio372671_PlaylistManager");
    }
    
    /**
     * Lets other classes in the package choose the playlist that later expand and save jobs use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylistInner) {
        currentPlaylist = currentPlaylistInner;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the attached context, which the constructor doesn't have yet; every broadcast
        // below goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the save job, so it is left to finish;
        // under any other status a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // Allow saves to complete
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, so an expand in progress stops when the
        // service is destroyed.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
               this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles cancellation requests immediately; {@link #onHandleIntent} handles all other jobs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, while other actions wait
            // behind the current job on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                
                // Cancel any current jobs
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // Shut down
                this.stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the load, expand and save jobs on the IntentService worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so an empty name goes from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                // load a playlist from a local file
                final String fileName           = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The default, 24 * 60 * 60 * 1000 = 86,400,000 ms, is one day and applies only
                // when the extra is absent; createLoadIntent sends 0, which turns the age check
                // off.
                final long maxAgeMilliSeconds   = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000);
                
                // Load playlist file
                Playlist playlistInner = null;
                // Null and empty names both fail; broadcastError leaves a null name out of the
                // broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    playlistInner = this.loadPlaylist(fileName, maxAgeMilliSeconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                
                // Cancellation is checked after the load returns, through the service flag, the
                // loader and any expander kept from an earlier job; any of them turns the outcome
                // into CANCELLED_LOADING even if a playlist was read.
                if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlistInner != null) {
                        // Send playlist loaded event
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; a stale, missing,
                        // failed or cancelled load leaves the previous one in place.
                        currentPlaylist = playlistInner;
                        loadedIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistInner.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // Send playlist not loaded event
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static field is read once, so a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through the expand.
                final Playlist playlistInner    = currentPlaylist;
                if (playlistInner == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                final String playlistId         = playlistInner.id;

                // get files, titles and description resource IDs from the inbound intent
                final int fileArrayId           = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titleArrayId          = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionArrayId    = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeArrayId      = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String outFileName        = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Example: a null name gives !"".equals(null) = true, so with the flag set save is
                // true and savePlaylist then reports ERROR_SAVING.
                final boolean save              = (!"".equals(outFileName) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                
                // A cancel that arrived before this job started stops it before any builder is
                // created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (playlistInner != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder copies id, title and metadata from the current playlist and
                        // takes its tracks from the four arrays; it is kept in the field so a
                        // cancel or onDestroy can stop it during build.
                        this.expander = new Playlist.PlaylistBuilder(playlistInner.id, playlistInner.title);
                        if ( this.expander != null) {
                            this.expander.author    = playlistInner.author;
                            this.expander.image      = playlistInner.image;
                            this.expander.description = playlistInner.description;
                            this.expander.category       = playlistInner.category;
                            this.expander.folder     = playlistInner.folder;
                            expandedPlaylist = this.expander
                                    .addTracks(resources.getStringArray(fileArrayId),
                                       resources.getStringArray(titleArrayId),
                                       resources.getStringArray(descriptionArrayId), 
                                       resources.getStringArray(trackTypeArrayId))
                                    .build();
                        }
                    }
                }
                
                // The builder's cancelled state is checked before its result, so a cancel during
                // build is reported as CANCELLED_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent and before the shared
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    // Send Broadcast intent
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    
                    // The save runs in this same job after the broadcast, so status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        this.savePlaylist(expandedPlaylist, outFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // While status is SAVING, onDestroy leaves the loader alone so the save can
                // finish.
                setStatus(PlaylistStatus.SAVING);
                // get filename from inbound intent and save current playlist
                // (assumed to be memory-resident either from loading or expanding)
                final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A null shared playlist or a missing name ends in ERROR_SAVING and an error
                // broadcast.
                this.savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A cancel leaves the
     * status at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMilliSeconds) {
        Playlist playlistInner = null;
        // Stored in the field before loading starts, so a cancel or onDestroy on the main thread
        // can mark it CANCELLED during the load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Attempt load
                long playlistNow = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlistInner;
                }

                // Age is the start time minus the loader's timestamp. Example: maxAge 86,400,000
                // with a file 90,000,000 ms old gives 90,000,000 > 86,400,000, so STALE. A
                // negative age is also stale, and a maxAge of 0 or less skips the check.
                long playlistAge = playlistNow - this.loader.timestamp;
                if (maxAgeMilliSeconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only for a fresh file, and AudioService is told before
                    // onHandleIntent publishes it.
                    playlistInner = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlistInner);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlistInner = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlistInner = null;
            }
        }
        return playlistInner;
    }
    
    private void savePlaylist(final Playlist playlistInner, final String fileName) {
        if (playlistInner == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // The loader field is reused to wrap the playlist for saving; this is why onDestroy checks
        // for SAVING before cancelling the loader.
        this.loader = new Playlist.PlaylistLoader(playlistInner);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                
                // Send Broadcast intent
                this.broadcastPlaylistSaved(fileName);
                // Returning here skips the error path, so the lines below run only when save
                // throws an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * Updates the field and the stored copy together, so getStoredStatus reports the latest step
     * even after the service has stopped.
     */
    private void setStatus(PlaylistStatus statusInner) {
        this.status = statusInner;
        this.persistStatus(PREF_KEY_STATUS, statusInner);
    }
    
    private void persistStatus(String prefKeyStatus, PlaylistStatus statusInner) {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKeyStatus, statusInner.name());
                // commit writes synchronously; every setStatus caller runs on the worker thread,
                // so the main thread doesn't wait on the disk write.
                editor.commit();
            }
        }
    }
    
    /**
     * Gives UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus name, as
     * persistStatus writes it.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus statusInner = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            statusInner = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusInner;
    }
    
    /**
     * These checks read the last persisted step, which stays in place until the next setStatus,
     * not whether a job is running right now.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus statusInner = Audio372671_PlaylistManager.getStoredStatus(context);
        return (statusInner == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusInner = Audio372671_PlaylistManager.getStoredStatus(context);
        return (statusInner == PlaylistStatus.LOADING) || 
               (statusInner == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusInner = Audio372671_PlaylistManager.getStoredStatus(context);
        return (statusInner == PlaylistStatus.SAVING) || 
               (statusInner == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Creates an intent that starts this service to load the given playlist file,
     * without a maximum age.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Names this service as the target so the intent starts it directly; the max age of 0
        // turns off the stale check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio372671_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }
    
    /**
     * Helper method for notifying listeners that the playlist has been saved
     * @param fileName
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        // Sent only after SAVED is stored, so a receiver that calls getStoredStatus sees SAVED.
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so every caller sets the status before
        // calling this.
        intent.putExtra(EXTRA_PARAM_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the prefix with its trailing dot, so broadcast names are this value followed by
     * "broadcast." and a name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
