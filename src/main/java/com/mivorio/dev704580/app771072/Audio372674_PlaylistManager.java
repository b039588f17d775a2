/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a file through a PlaylistLoader,
 * checks its age and stores the result as the static current playlist. An EXPAND builds a new
 * playlist from that current one plus four string-array resources and can then save it, while a
 * SAVE writes the current playlist to a file. Every status change is kept both in a field and in
 * private shared preferences, so the static helpers can answer from any Context. CANCEL skips the
 * queue and flags the running loader or builder.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio372674_PlaylistManager extends IntentService {
    /**
     * These select the branch in onHandleIntent; CANCEL is also checked earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager, so only receivers in this process that
     * register for these actions get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by request intents and result broadcasts; EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the LOAD age limit used when the intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string above; the EXTRA_ keys use a
     * shorter prefix without the Audio372674 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app771072.Audio372674.PlaylistManager.";
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives each service instance between requests; LOAD and EXPAND set
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio372674_PlaylistManager() {
        super("Audio372674_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast in this class goes
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the instance created in savePlaylist, so this check keeps a
        // save from being flagged cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel requests are acted on immediately here, before they are queued
     * for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so the flag reaches the loader or builder while the worker
        // may still be inside a long LOAD or EXPAND; stopSelf then asks the service to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.Command.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no status change and no broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isBusy reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String fnLoad = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty name fails before any loader is created; the error broadcast carries
            // ERROR_LOADING and, for an empty name, the empty string as filename.
            if (fnLoad == null || "".equals(fnLoad)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fnLoad, null);
                return;
            }
            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
            // playlist only in the FRESH case.
            Playlist pl = loadPlaylist(fnLoad, maxAgeMillisecs);
            //ERROR TRAPPING
            boolean wasCancelled = cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled());
            // Cancellation is checked before the result, so a playlist read just before a cancel
            // is dropped and the current playlist stays unchanged.
            if (wasCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fnLoad, null);
                return;
            }
            // With no cancellation, the status extra tells receivers whether the file was stale,
            // missing or unreadable.
            if (pl == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fnLoad);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            //SUCCEEDED
            if (pl != null) {
                // Only this path of LOAD replaces the current playlist; FRESH was already set
                // inside loadPlaylist.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(pl);
                broadcastIntent.putExtra(EXTRA_FILENAME, fnLoad);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND needs a current playlist from an earlier successful LOAD or expansion;
            // without one it fails at once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = getCurrentPlaylist();
            String plid = null;
            if (pl != null) {
                plid = pl.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Missing extras default to 0, which is not a valid resource id;
            // Resources.getStringArray throws Resources.NotFoundException for it, so callers must
            // supply all four ids.
            final int arrayResourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int arrayResourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int arrayResourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int arrayResourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only when the name is not empty. Example: fName "" gives false
            // whatever the flag says; fName null with the flag true gives true, and savePlaylist
            // then ends in ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(fName) ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPl = null;
            Resources res;
            // Before any work, only the flag from onStartCommand can show a cancel, because the
            // builder has not been created yet.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
                return;
            } else if (pl == null || (res = getResources()) == null) {
                //Errors handled below
            } else {
                //All set to execute expander
                expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                // The builder is stored in the field before building so that onStartCommand and
                // onDestroy can cancel it mid-build.
                if (expander != null) {
                    final String[] files = res.getStringArray(arrayResourceIdFiles);
                    final String[] titles = res.getStringArray(arrayResourceIdTitles);
                    final String[] descriptions = res.getStringArray(arrayResourceIdDescriptions);
                    final String[] trackTypes = res.getStringArray(arrayResourceIdTrackTypes);
                    // The expanded playlist takes its description, title, category, author and
                    // folder from the current one.
                    expander.description = pl.description;
                    expander.title = pl.title;
                    expander.category = pl.category;
                    expander.author = pl.author;
                    expander.folder = pl.folder;
                    expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            //ERROR TRAPPING
            boolean wasCancelled = (expander != null && expander.isCancelled());
            if (wasCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
                return;
            }
            // Reached when build returns null or resources were unavailable; plid lets receivers
            // tell which playlist failed.
            if (expandedPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
                return;
            }
            //SUCCEEDED
            if (expandedPl != null) {
                // AudioService is told before the broadcast goes out and before the current
                // playlist is replaced.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPl);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPl);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs on this same worker thread after the EXPANDED broadcast, so receivers
            // see EXPANDED first and then SAVED or an error.
            if (saveAfterExpanding) {
                savePlaylist(expandedPl, fName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever playlist is current, loaded or expanded; with none,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist pl = getCurrentPlaylist();
            final String fnSave = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, fnSave);
        } else if (ACTION_CANCEL.equals(action)) {
            //Handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String fnLoad, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time the load itself takes is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, fnLoad);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less disables the check; createLoadIntent passes 0. A
                    // negative age, with timestamp ahead of now, counts as stale. Example: with
                    // 86,400,000 and age 90,000,000, the status becomes STALE and null is
                    // returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String fileName) {
        // A null playlist or a null or empty name falls through to the shared error path at the
        // end.
        if (pl == null || fileName == null || "".equals(fileName)) {
            //Throw error below
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with this saving loader, which is why onDestroy checks
            // for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The early return keeps a successful save from reaching the error path below.
                    broadcastSaved(fileName);
                    return;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        // Reached on invalid input or an IOException; the broadcast carries ERROR_SAVING and the
        // name when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra in broadcastError and the stored copy feeds the static
        // queries, so both change together.
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the stored status is current when this returns.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf would throw
     * IllegalArgumentException for a string that is not a PlaylistStatus name, but setStatus
     * stores only names.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving does not count as busy here, unlike in isSavingOrExpanding.
     */
    static boolean isBusy(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Without the max-age extra this sets, the one-day default would apply to loads started this
     * way.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio372674_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Sent only after save returned without an IOException.
     */
    private void broadcastSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so each caller sets the failing status first; filename and id are added
        // only when not null, and receivers then get null from getStringExtra.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
