/*
 * Runs load, expand and save requests for playlists on the IntentService worker thread, one at a
 * time. Cancel requests are handled at once in onStartCommand on the main thread, which flags the
 * shared loader and builder. A load reads a file through PlaylistLoader and keeps it only if it is
 * fresh enough, an expand rebuilds the current playlist with track arrays named by resource IDs,
 * and a save writes the current playlist out. The static current playlist links these steps, so
 * expand and save need an earlier load, expand or setCurrentPlaylist call. Each step records a
 * PlaylistStatus in a field and in shared preferences for polling, and reports results as local
 * broadcasts.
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
 An intent service that loads, expands and saves playlists.
 */
public class Audio372693_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance; replaced only after a successful load or
     * expand, or through setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also persists every change to preferences.
     */
    private volatile PlaylistStatus status;

    /**
     * Set on the main thread by a cancel request and checked by the worker; nothing in this class
     * resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the most recent load or save, kept in a field so cancel handling and onDestroy can
     * mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Builder of the most recent expand, kept so cancel handling and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder builder;

    private LocalBroadcastManager broadcastManager;

    public Audio372693_PlaylistManager() {
        super("Audio372693_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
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
        // Obtained here because every broadcast helper below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is under way the loader is left alone so the write can complete; a load, or
        // a save not marked by status, is cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
            store.state = Playlist.PlaylistLoader.Command.CANCELLED;

        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel has to be seen here, because onHandleIntent takes queued intents one at a time
        // and would reach a cancel only after the current job had ended.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL_SERVICE.equals(action)) {

                cancelled = true;

                if (store != null) {

                    store.state = Playlist.PlaylistLoader.Command.CANCELLED;
                }

                if (builder != null)
                    builder.cancel();

                stopSelf();
            }
        }

        // The base class still queues every intent, a cancel included; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            Playlist playlist = null;

            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day (86,400,000 ms); a value of 0 or less turns the age check in
                // loadPlaylist off.
                long maxStaleMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);

                // A filename that is missing or empty fails at once with ERROR_LOADING and never
                // creates a loader.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                playlist = loadPlaylist(filename,maxStaleMillis);

                // Checked after loading returns, so a cancel that arrived while the file was being
                // read turns the result into CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME,filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {

                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // A null result can mean STALE, NOT_FOUND or ERROR_LOADING; the status name
                    // lets receivers tell these apart.
                    notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME,filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Captured once, so the expand works on one consistent playlist even if another
                // component calls setCurrentPlaylist meanwhile.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null) {

                    // Kept apart so the error broadcasts below can still name the playlist the
                    // expand started from.
                    String originalPlaylistID = unexpandedPlaylist.id;

                    // Callers must pass all four array IDs; any ID left out defaults to 0.
                    int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the flag and a non-empty filename; a null
                    // filename gets past this test but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean alsoSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the build starts ends the expand without
                    // reading any resources.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,unexpandedPlaylist.title);

                            if (builder != null) {

                                String[] _files = resources.getStringArray(filesResource);
                                String[] _titles = resources.getStringArray(titlesResource);
                                String[] _descriptions = resources.getStringArray(descriptionsResource);
                                String[] _trackTypes = resources.getStringArray(trackTypesResource);

                                builder.author = unexpandedPlaylist.author;
                                builder.category = unexpandedPlaylist.category;
                                builder.image = unexpandedPlaylist.image;
                                builder.description = unexpandedPlaylist.description;
                                builder.folder = unexpandedPlaylist.folder;

                                // Only the track arrays come from resources. Author, category, image,
                                // description and folder are copied from the unexpanded playlist.
                                playlist = builder.addTracks(_files,_titles, _descriptions, _trackTypes).build();
                            }
                        }
                    }

                    // The builder may have been cancelled by onStartCommand or onDestroy while the
                    // tracks were being added or built.
                    if (builder != null && builder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalPlaylistID);
                        return;
                    }

                    // A null here means the resources or builder were unavailable or build
                    // returned nothing; either way ERROR_EXPANDING is reported.
                    if (playlist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,originalPlaylistID);
                    }
                    else {

                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist takes the place of the unexpanded one only
                            // after AudioService has been told.
                            currentPlaylist = playlist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (alsoSavePlaylist) {

                            // even if the save fails, we still broadcast the playlist as expanded
                            savePlaylist(playlist,filename);
                        }
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // SAVING is recorded first; savePlaylist then reports ERROR_SAVING itself if there
                // is no current playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_SERVICE.equals(action)) {

                // cancellation is handled by onStartCommand. Nothing to do here.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxStaleMillis) {

        Playlist playlist = null;

        // A fresh loader for each load replaces any earlier one in the field, so cancel requests
        // always reach the loader now in use.
        store = new Playlist.PlaylistLoader();


        if (store != null) {

            try {

                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long millisSinceEpoch = System.currentTimeMillis();

                store.load(this,filename);

                if (!store.isCancelled() && !store.hasFailed()) {

                    // For example, with the one-day default, a timestamp 90,000,000 ms old exceeds
                    // 86,400,000 and gives STALE; a timestamp in the future gives a negative age
                    // and is also treated as stale.
                    long timeSinceLoadedMillis = millisSinceEpoch - store.timestamp;

                    if (maxStaleMillis > 0 && (timeSinceLoadedMillis < 0 || timeSinceLoadedMillis > maxStaleMillis)) {

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {

                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch (IOException ioe) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist,String filename) {

        // Any missing input ends the save with ERROR_SAVING and an error broadcast, before a
        // loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field lets onDestroy see this save's loader, which it leaves running while
        // status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);

        if (store == null)
            return;

        try {

            store.save(this,filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Each call updates both the in-memory status and the persisted copy, so both always hold the
     * same value once it returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        putStatus(PREF_STATUS,status);

    }

    /**
     * commit writes synchronously, so a status read through readStatus right after setStatus
     * returns already sees the new value.
     */
    private void putStatus(String key,PlaylistStatus status) {

        // persisted so that other components can read the status through the static helpers below

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has stored a status; only names written by putStatus are
     * expected under this key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step recorded even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a maximum age of 0, which turns the staleness check off, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context,String filename) {

        Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio372693_PlaylistManager.class);

        serviceIntent.putExtra(EXTRA_FILENAME,filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS,0L);

        return serviceIntent;
    }

    private void broadcastSaved(String filename) {

        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME,filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Always carries the current status name; the filename and playlist ID are added only when
     * known, so receivers must treat both as optional.
     */
    private void broadcastError(String filename,String playlistID) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS,status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME,filename);

        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Shared by the action names and broadcast names below, so both sets change together if the
     * prefix changes.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app771072.Audio372693.PlaylistManager.";
    }

    // actions

    private static final String ACTION_LOAD_PLAYLIST =            getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =          getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =            getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL_SERVICE =           getActionPrefix()+"action.CANCEL";

    // (optional) parameters

    private static final String EXTRA_FILENAME =                   "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS =       "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =       "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =               "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =              "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =        "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =         "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =                     "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =                "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";

    // notification broadcasts sent by service when loading/expanding/saving/cancelling a playlist

    private static final String BROADCAST_PLAYLIST_LOADED =       getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =   getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =     getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =        getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =                   getActionPrefix()+"broadcast.ERROR";

    private static final String PREFS_NAME =                      "com.mivorio.dev704580.app771072.Audio372693.PlaylistManager";             // for persisting the value of status field

    /**
     * Key under which putStatus and readStatus keep the status name inside the preferences file
     * above.
     */
    private static final String PREF_STATUS =                     "STATUS";

}
