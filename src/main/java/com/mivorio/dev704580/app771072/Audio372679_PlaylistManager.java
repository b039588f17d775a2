/*
 * Performs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * file and rejects it when it is older than a maximum age, EXPAND builds a new playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. A static field holds the
 * playlist from the last successful LOAD or EXPAND, and EXPAND and SAVE read it, so they depend on
 * an earlier load or setCurrentPlaylist call. Each step records a PlaylistStatus in shared
 * preferences for the static query methods, and results go out as local broadcasts. CANCEL is
 * handled in onStartCommand, which flags the running loader or builder while it works.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio372679_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; a later EXPAND or SAVE intent works on
     * whatever the last successful LOAD or EXPAND, or a caller of setCurrentPlaylist, stored here.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * volatile makes the write visible there. Nothing ever clears it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so setStatus must run before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent builder and loader, so that onStartCommand and onDestroy on the main
     * thread can reach work still running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers inside this app's process through this manager, which
        // must exist before onHandleIntent sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is not cancelled, so a save in progress is not
        // abandoned when the service is destroyed; a loading one is stopped by writing its state
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here rather than in onHandleIntent, because IntentService queues
            // intents and runs them one at a time; onStartCommand runs on the main thread as soon
            // as the intent arrives, while a LOAD or EXPAND may still be running.
            if ("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel playlist activity
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed to the superclass, which queues it for
        // onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.action.LOAD".equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86400000 ms, i.e. 24 hours;
                // createLoadIntent passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMSecs =
                        intent.getLongExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING; when the name is
                // null the error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                // Cancellation is checked before the result, so a playlist read just before a
                // CANCEL arrived is dropped and the current playlist stays unchanged.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast a successful load
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set a reference to the current playlist for easy access
                        setCurrentPlaylist(playlist);
                        // Set a reference to the playlist ID
                        broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast the unsuccessful load
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, normally STALE, NOT_FOUND
                    // or ERROR_LOADING as set by loadPlaylist.
                    broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND takes its source from the static current playlist, not from the intent,
                // so a LOAD must have succeeded first.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource ID defaults to 0 when its extra is absent; all four arrays are
                // read and passed to addTracks in this order, so callers supply all four IDs.
                final int fileListResourceId =
                        intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleListResourceId =
                        intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descListResourceId =
                        intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeListResourceId =
                        intent.getIntExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs both the flag and a non-empty filename; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING instead of
                // writing.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                Playlist expanded = null;
                // A CANCEL that arrived before this intent was dequeued stops expansion before any
                // resources are read.
                if (cancelled) {
                    // Don't bother expanding anything yet
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before it starts work, so a
                        // concurrent CANCEL can reach it; id and title come from the constructor
                        // and the other metadata is copied below.
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(fileListResourceId);
                            final String[] titles =
                                    resources.getStringArray(titleListResourceId);
                            final String[] descriptions =
                                    resources.getStringArray(descListResourceId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypeListResourceId);
                            // Copy params to the expander
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.folder = playlist.folder;
                            // addTracks returns the builder, so build follows in one chain; the
                            // result becomes current only after the cancellation check below.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked first so that a builder cancelled while it worked never becomes the
                // current playlist, even if build returned a result.
                if (expander != null && expander.isCancelled()) {
                    // Don't set a new playlist if expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before the current playlist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        // Broadcast a successful expansion
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set a reference to the current playlist for easy access
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers hear of the new
                    // playlist before SAVING, SAVED or ERROR_SAVING is recorded.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.action.SAVE".equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist the last LOAD or EXPAND stored; with none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist playlist = null;
        // Stored in the field before loading, so a CANCEL on the main thread can set its state
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Note the time before loading
                final long now = System.currentTimeMillis();
                // Throws FileNotFoundException if there is no file
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Age is now minus the loader's timestamp: with a limit of 86400000 and a file
                    // saved 90000000 ms ago, the file is STALE; a timestamp in the future gives a
                    // negative age and is also STALE; a limit of 0 or less skips the check.
                    if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A loader that was cancelled without failing leaves status at LOADING, and
                    // onHandleIntent then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist, then broadcasts PLAYLIST_SAVED or
     * ERROR with the filename; a null playlist or a null or empty filename skips writing and
     * reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy does not cancel it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy read by getStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is updated before any
                // broadcast that follows; setStatus is called only from onHandleIntent and its
                // helpers on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status last stored by any instance of the service, and UNKNOWN before anything was
     * stored; valueOf throws IllegalArgumentException for a stored name that PlaylistStatus lacks.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts too, since it replaces the current playlist just as a load does.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts too, since an EXPAND intent may end by saving.
     */
    static boolean isBusySaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The leading part shared by this service's action and broadcast names; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.";
    }

    /**
     * Builds a single Intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.action.LOAD", null,
                context, Audio372679_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // is accepted.
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status name is always added; filename and playlist ID are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev704580.app771072.Audio372679.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * IntentService takes a name for its worker thread; the no-argument constructor lets the
     * system create the service.
     */
    public Audio372679_PlaylistManager() {
        super("Audio372679_PlaylistManager");
    }

}
