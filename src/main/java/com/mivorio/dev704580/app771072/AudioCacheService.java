/*
 * Keeps a map of audio cache entries keyed by source URI inside an Android service, starts
 * downloads into the cache directory, and stores or restores whole maps as named cache files
 * through helper services. Work goes out by starting FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater with intents. Their results come back as local
 * broadcasts, which four inner receivers turn into map updates and AudioCache broadcasts for the
 * rest of the app. Maps wait in a static registry keyed by cache file name, so a save or load
 * passes only the name. savingFileName and loadingFileName block a repeat save or load of one file
 * while it runs, changedAt against savedAt decides whether a save is due, and foregroundCount
 * keeps the download notification up while downloads it was raised for are open.
 */
package com.mivorio.dev704580.app771072;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call the public final methods below.
 * Most of these delegate to cacheMap and return an empty value once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Optional outside listener; statusListener passes each status change on to it when it is not
     * null.
     */
    private PlaylistLoader.CacheStatusListener listener;

    /**
     * Name of the cache file whose save is running, or empty. saveFile skips a second request for
     * this name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose plain load is running, or empty. loadFile skips a second
     * request for this name, and CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only
     * when they name it.
     */
    private String loadingFileName;
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the current map belongs to. It stays empty until switchTo sets it,
     * and SAVE_CACHE and LOAD_CACHE use it when their intent carries no name.
     */
    private String cacheFileName = "";
    /**
     * A load waiting for the running save to end; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String pendingLoadFileName = "";

    /**
     * Stamp of the last save that reported SAVED, copied from saveStartedAt rather than taken at
     * the moment it finished.
     */
    private long savedAt;
    /** When the running save started; a change after it is not in that save. */
    private long saveStartedAt;
    /**
     * Set to the current time on every status change and after each load or merge;
     * hasUnsavedChanges compares it with savedAt.
     */
    private long changedAt;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads are under way. The set is created on the first add and set back to null
     * when it empties, so isActive checks for null first.
     */
    private Set<String> activeDownloads;

    /**
     * The map reports deletions here, and each result becomes a DELETED or an ERROR broadcast
     * carrying the key.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String fileName, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };
    /**
     * Map for cacheFileName. switchTo and mergeAndDelete swap in another instance, and they attach
     * both callbacks to it before it becomes current.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteCallback);
    /**
     * Every status change stamps changedAt, so it makes hasUnsavedChanges true until a later save
     * finishes, then rebroadcasts the change as STATUS_CHANGE.
     */
    private PlaylistLoader.CacheStatusListener statusListener = new PlaylistLoader.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            changedAt = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AudioCacheMap.setCacheDirectory(this);

        // Android 8 and later need a channel before a notification can be posted. Its id matches
        // the one getNotificationBuilder uses, and low importance with no lights, vibration or
        // badge keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // replace a missing map or the shared empty placeholder with a fresh one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(1024, deleteCallback);
        }
        // Without this listener on the map, status changes would not advance changedAt and would
        // never count as unsaved.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once, while its field is still null. LocalBroadcastManager
        // delivers only broadcasts sent inside this app's process, and onDestroy unregisters the
        // receivers and nulls the fields.
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter;
            downloadIntentFilter = new IntentFilter("com.mivorio.dev704580.app771072.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.mivorio.dev704580.app771072.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.mivorio.dev704580.app771072.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.mivorio.dev704580.app771072.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.mivorio.dev704580.app771072.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.SAVED");
            cacheIntentFilter.addAction("com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, cacheIntentFilter);
                // A fresh receiver starts with no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheIntentFilter.addAction("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, cacheIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.SAVED");
            updateIntentFilter.addAction("com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.CANCELLED");
            updateIntentFilter.addAction("com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updateIntentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it unless a new start request arrives.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev704580.app771072.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.mivorio.dev704580.app771072.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If both are empty
            // the name stays empty and saveFile returns without work.
            if ((fileName == null || fileName.length() == 0) && (cacheFileName != null && cacheFileName.length() > 0)) {
                fileName = cacheFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // finished save. Example: changedAt 5000 and savedAt 4000 saves; changedAt 4000 and
            // savedAt 4000 skips.
            if (!intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev704580.app771072.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (cacheFileName != null && cacheFileName.length() > 0)) {
                fileName = cacheFileName;
            }
            // loadFile returns early for an empty name or for one already loading.
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev704580.app771072.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT");
            // The FileDownloader's DOWNLOADED broadcast sends the autoplay PendingIntent later;
            // nothing plays here.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev704580.app771072.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FROM_URI");
            // The boolean result is dropped; the outcome reaches listeners as DELETED or ERROR.
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call raises foregroundCount by one and needs one matching releaseForeground. Progress
     * updates reuse this notification id, so they replace this notification in place.
     */
    private void showForeground(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves under cacheFileName only when changedAt is newer than savedAt. releaseForeground calls
     * it when the count reaches zero, and onDestroy calls it too.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(cacheFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        saveFile(fileName, cacheMap);
    }

    /**
     * Returns for an empty name, a null map or a name already being saved, so repeated requests
     * during one save collapse into a single save.
     */
    private void saveFile(String fileName, AudioCacheMap m) {
        if (fileName == null || fileName.length() <= 0 || m == null || fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Only the name goes in the intent. The map is registered under that name first so that
        // getMap can return it.
        putMap(fileName, m);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Recorded before the start request, so the SAVED handler can stamp savedAt with it.
        saveStartedAt = System.currentTimeMillis();
        // ContextCompat starts it as a foreground service on Android 8 and later and as a plain
        // service on older versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Acts only on results for the name in savingFileName. Each accepted result clears
     * savingFileName and then starts any pending load, so a load queued behind a save runs whether
     * the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // After this stamp, hasUnsavedChanges stays false until the next status
                    // change. A change made while the save ran still counts as unsaved.
                    savedAt = saveStartedAt;
                    // Tells the rest of the app the save finished, before the pending load starts.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev704580.app771072.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev704580.app771072.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        // Cleared after loadFile, which already clears it when the names match.
                        // This also covers a loadFile call that returned early.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves savedAt alone, so its changes still count as
                // unsaved and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load report here. A plain load of the current file is tracked by
     * loadingFileName; a merge load from loadAndMerge carries MERGE_AND_DELETE and is not tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // LOADED is rebroadcast only when mergeAndDelete found a registered map
                        // for the name; otherwise nothing happens.
                        if (mergeAndDelete(fileName)) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(cacheFileName)) {
                        // Adopts the registered map for this name and folds the old current map
                        // into it. Example: old map holds A and the registered map holds B;
                        // afterwards the current map holds B merged with A.
                        switchTo(fileName, true);
                        if (fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // Stamping changedAt marks the loaded state as unsaved, so the next
                        // saveIfChanged writes the merged result back.
                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Remembered in preferences, so later loadAndMerge calls for this name return
                    // before starting the loader.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped. The name is not marked as not found, so a
                // later loadAndMerge can try it again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. The result comes back
     * through AudioCacheLoaderReceiver, and unlike saveFile this uses a plain startService.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILENAME", fileName);
        loadingFileName = fileName;

        startService(intent);

        if (fileName.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }

    /**
     * Registry of maps by cache file name, created on the first putMap. Being static, it is shared
     * by every instance in the process and is not cleared by onDestroy. ConcurrentHashMap allows
     * access from several threads without extra locking.
     */
    private static Map<String, AudioCacheMap> mapsByFile;

    /**
     * Registers m under key, replacing any earlier map for that key, or removes the key when m is
     * null. A null or empty key is ignored.
     */
    public static void putMap(String key, AudioCacheMap m) {
        if (key == null || key.length() <= 0)
            return;
        if (mapsByFile == null)
            mapsByFile = new ConcurrentHashMap<>();
        if (mapsByFile == null)
            return;
        if (m != null)
            mapsByFile.put(key, m);
        else
            mapsByFile.remove(key);
    }

    /**
     * Returns null for an empty key, before the first putMap, or when nothing is registered under
     * the key.
     */
    public static AudioCacheMap getMap(String key) {
        return (key != null && key.length() > 0 && mapsByFile != null) ? mapsByFile.get(key) : null;
    }

    /**
     * Starts a merge load of another cache file into the current map. It is skipped for an empty
     * name, a name marked not found, or the current file, which mergeAndDelete would refuse
     * anyway.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (isNotFound(this, fileName))
            return;
        if (fileName.equals(cacheFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILENAME", fileName);
        // The receiver reads MERGE_AND_DELETE from the loader's result to choose mergeAndDelete
        // over switchTo.
        intent.putExtra("com.mivorio.dev704580.app771072.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Registers the current map under its own name before saving, so it stays reachable through
     * getMap after switchTo replaces cacheMap.
     */
    private void persistCurrent() {
        putMap(cacheFileName, cacheMap);
        saveCache(cacheFileName);
    }

    /**
     * Makes fileName current. If a map is registered for it, that map is adopted with both
     * callbacks attached, and the old map is merged in when merge is true. If none is registered,
     * a fresh map is created, registered and filled by a load.
     */
    private void switchTo(String fileName, boolean merge) {
        AudioCacheMap newMap = getMap(fileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(1024, deleteCallback);
            cacheMap.statusListener = statusListener;
            putMap(fileName, cacheMap);
            // The fresh map is registered first, so the LOADED result for this name finds it
            // through getMap.
            loadFile(fileName);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        // Set last, after the map switch, so receivers see the new name only together with its
        // map.
        cacheFileName = fileName;
    }

    /**
     * Does nothing for an empty name or for the file already current.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (cacheMap != null) {
            if (fileName.equals(cacheFileName))
                return;
            // With no current file yet, the entries gathered so far are carried into the new
            // file's map instead of being saved under an empty name.
            if (cacheFileName == null || cacheFileName.length() <= 0) {
                switchTo(fileName, true);
                return;
            }
            // Otherwise the old file is registered and saved under its own name, and the new map
            // starts without its entries.
            persistCurrent();
        }
        // Also reached when cacheMap is null, after onDestroy.
        switchTo(fileName, false);
    }

    /**
     * AUDIO_CACHE_FILENAME names the cache file that was current when the download started. A
     * broadcast is applied to this map when that file is still current or when the map already
     * tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrent = audioCacheFileName != null && audioCacheFileName.equals(cacheFileName);
            if ("com.mivorio.dev704580.app771072.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding a URI already in the set from startDownload leaves a single
                        // entry.
                        addActive(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev704580.app771072.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev704580.app771072.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev704580.app771072.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.TO_PATH");
                        // The flag is set before the state change, so the STATUS_CHANGE broadcast
                        // goes out with the entry already flagged.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removeActive, which would make isActive return false.
                        boolean releaseNotification = matchesCurrent || isActive(fromUri);
                        removeActive(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseNotification)
                            releaseForeground();
                    }
                    // the download belongs to another cache file, so that file is updated separately
                    if (!matchesCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.TO_PATH");
                        // Runs even when this map also tracks the URI. startUpdater returns early
                        // when the broadcast carried no cache file name.
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }

            } else if ("com.mivorio.dev704580.app771072.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isTracked(fromUri)) {
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev704580.app771072.extra.PROGRESS_BYTES", 0L);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev704580.app771072.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.TO_PATH");
                        // Only the last path segment is shown. Example: a path ending in
                        // "/music/a.mp3" shows "a.mp3".
                        String title = toPath != null ? fileNameOf(toPath) : "";
                        // The cached builder keeps its title and flags, and only the text and
                        // progress change here. Missing byte extras default to 0, and both longs
                        // are cast to int for setProgress.
                        Notification n = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) bytesTotal, (int) bytesDownloaded, false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.mivorio.dev704580.app771072.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isTracked(fromUri)) {
                        // The state is set even when the notification is not released.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (matchesCurrent || isActive(fromUri)) {
                            removeActive(fromUri);
                            releaseForeground();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app771072.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URI. Without one, a
                        // generic ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev704580.app771072.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev704580.app771072.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (matchesCurrent || isActive(fromUri)) {
                            removeActive(fromUri);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater, which records a finished download in another cache file. The
     * URI arrives as KEY and the path as PATH, the extras startUpdater sets.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only an active URI also ends its
                    // tracking and releases the notification.
                    if (isActive(fromUri)) {
                        removeActive(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        releaseForeground();
                    } else
                        broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.KEY");
                // A cancel or error for a URI not active here changes nothing.
                if (fromUri != null && fromUri.length() > 0 && isActive(fromUri)) {
                    removeActive(fromUri);
                    releaseForeground();
                }
            } else if ("com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isActive(fromUri)) {
                    removeActive(fromUri);
                    releaseForeground();
                }
            }
        }
    }

    /**
     * Both stamps start at 0, so a service with no status change since start has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return (changedAt > savedAt);
    }

    /**
     * The set is created lazily because removeActive sets it back to null when it empties.
     */
    private void addActive(String fromUri) {
        if (activeDownloads == null)
            activeDownloads = new ArraySet<>();
        activeDownloads.add(fromUri);
    }

    final boolean isActive(String fromUri) {
        return (activeDownloads != null && fromUri != null && activeDownloads.contains(fromUri));
    }

    /**
     * A plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused by showForeground and every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate, and setOnlyAlertOnce keeps
            // repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the file is already cached, already downloading or newly queued. Returns
     * false when there is no map, the URI is empty or CacheSettings.canDownload is false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An active URI returns true without raising foregroundCount again.
        if (isActive(fromUri))
            return true;
        // The service goes foreground before any check. Each exit path below either keeps this for
        // the queued download or undoes it with releaseForeground.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file still exists is reported as already cached
            // rather than fetched again. An entry whose file is gone falls through to a new
            // download.
            if (!overwrite && cacheMap.has(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File f = new File(path);
                if (f != null && f.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    releaseForeground();
                    return true;
                }
            }
            if (CacheSettings.canDownload()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created if it is missing, before the downloader is given
                // a path inside it.
                File f = new File(cacheMap.getCacheDirectory());
                if (f != null)
                    f.mkdirs();
                // The path is stored in the map, and the intent reads it back from there.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev704580.app771072.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev704580.app771072.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name, read back from the downloader's
                // broadcasts, with cacheFileName.
                intent.putExtra("com.mivorio.dev704580.app771072.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                intent.putExtra("com.mivorio.dev704580.app771072.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev704580.app771072.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev704580.app771072.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);

                startService(intent);

                // Recorded after the start request, so a repeat call returns at the isActive
                // check.
                addActive(fromUri);
                return true;
            }
        }
        // Undoes the showForeground above on every path that queued nothing.
        releaseForeground();
        return false;
    }

    /**
     * Sends a cancel only for a URI in QUEUED or DOWNLOADING. The CANCELLED broadcast that follows
     * sets the state and releases the notification.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev704580.app771072.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev704580.app771072.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev704580.app771072.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete starts or the entry is reset, before the file is actually gone.
     * Returns false when there is no map, no URI, no entry, or canDownload is false; an entry with
     * an empty path also returns true with nothing changed.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.canDownload() && cacheMap.has(uri)) {
            String path=cacheMap.getPath(uri);
            if (path!=null && path.length()>0) {
                File f=new File(path);
                if (f!=null && f.exists()) {
                    // FileDeleteTask calls back with the result; the entry is reset and DELETED
                    // sent only when the delete succeeded.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    if (deleteTask != null)
                        deleteTask.execute(path);
                } else {
                    // A file that is already missing only resets the entry, with no broadcast.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Count of showForeground calls not yet released; releaseForeground never lets it drop below
     * 0.
     */
    private int foregroundCount;

    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null once cacheMap is cleared.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    /**
     * The receivers use isTracked to decide whether to accept a download broadcast, while
     * startDownload and deleteCachedFile use has to find an existing entry.
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isTracked(fromUri);
        return false;
    }

    public final boolean has(String fromUri) {
        if (cacheMap != null)
            return cacheMap.has(fromUri);
        return false;
    }

    /**
     * This setter and the three below do nothing once onDestroy has cleared cacheMap.
     */
    public final void setFlag(String fromUri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setFlag(fromUri, cached);
    }

    public final void setProgress(String fromUri, int progressPercent) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progressPercent);
    }

    public final void setState(String fromUri, CacheItem.CacheState newState) {
        if (cacheMap != null)
            cacheMap.setState(fromUri, newState);
    }

    public final void setProgressState(String fromUri, int progressPercent, CacheItem.CacheState newState) {
        if (cacheMap != null)
            cacheMap.setProgressState(fromUri, progressPercent, newState);
    }

    public final String getPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        return "";
    }

    public final String getName(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getName(fromUri);
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper results arriving during teardown are no
        // longer handled.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets the final save below pass saveFile's duplicate check
            // even if an earlier save of the same file was still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The SAVED result of this final save is not received, because its receiver is already
        // gone, so savedAt is not updated for it.
        saveIfChanged();

        if (cacheMap != null) {
            // A map that is still registered in the static registry no longer calls into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * FROM_URI is the source and TO_PATH the local file; both the downloader and updater results
     * end here.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.DOWNLOADED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.ALREADY_IN_CACHE";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.LOADED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.CANCELLED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.DELETED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as the enum constant's name string, keyed by FILE.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.STATUS_CHANGE";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when no detail is known.
     */
    final void broadcastError() {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as the generic error, but it carries a message and the affected key or name.
     */
    final void broadcastError(String fileName, String errorMessage) {
        String action = "com.mivorio.dev704580.app771072.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev704580.app771072.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Remembers a missing cache file in private preferences under "notfound_" followed by the
     * name; apply writes in the background. Nothing in this class clears the mark.
     */
    private static void markNotFound(Context c, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or when no mark was written.
     */
    private static boolean isNotFound(Context c, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Adopts the map registered for fileName, merges the current map into it and makes it current,
     * then deletes fileName's file and forgets it. Returns false for an empty name, the current
     * file or a name with no registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(cacheFileName))
            return false;
        AudioCacheMap m = getMap(fileName);
        if (m != null) {
            if (m != null) {
                m.deleteCallback = deleteCallback;
                m.statusListener = statusListener;
                if (m != cacheMap && cacheMap != null)
                    m.mergeFrom(cacheMap);
                cacheMap = m;
                // The adopted map is registered under the current file's name, not fileName, since
                // it now holds the entries of both.
                putMap(cacheFileName, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs through FileDeleteTask, and its result is ignored.
            File f = getFileStreamPath(fileName);
            String path = f.getAbsolutePath();
            if (f.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                    }
                });
                deleteTask.execute(path);
            }
            // Marked as not found and removed from the registry, so loadAndMerge will not fetch
            // this file again.
            markNotFound(this, fileName);
            if (fileName != null && fileName.length() > 0 && mapsByFile != null)
                mapsByFile.remove(fileName);
            return true;
        }
        return false;
    }

    /**
     * Setting the set back to null when it empties keeps isActive's null check meaningful.
     */
    private void removeActive(String fromUri) {
        if (activeDownloads != null) {
            activeDownloads.remove(fromUri);
            if (activeDownloads.isEmpty())
                activeDownloads = null;
        }
    }

    /**
     * Example: two downloads started make the count 2. The first end leaves 1 and keeps the
     * notification; the second reaches 0, saves if changed and removes the notification. An extra
     * release stays at 0.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Starts AudioCacheUpdater to record a finished download in another cache file; any empty
     * argument stops it. The original download extras are copied first so autoplay and its
     * PendingIntent are passed along, and the three extras set afterwards override any copies.
     */
    private void startUpdater(String audioCacheFileName, String fromUri, String toPath, Intent basedOn) {
        if (audioCacheFileName == null || audioCacheFileName.isEmpty())
            return;
        if (fromUri == null || fromUri.isEmpty())
            return;
        if (toPath == null || toPath.isEmpty())
            return;
        Intent updaterIntent = new Intent("com.mivorio.dev704580.app771072.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (basedOn != null)
            updaterIntent.putExtras(basedOn.getExtras());
        updaterIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
        updaterIntent.putExtra("com.mivorio.dev704580.app771072.extra.KEY", fromUri);
        updaterIntent.putExtra("com.mivorio.dev704580.app771072.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. Examples:
     * "a/b/song.mp3" gives "song.mp3", "dir\\x.ogg" gives "x.ogg", and "song.mp3" comes back
     * unchanged.
     */
    static String fileNameOf(String toPath) {
        if (toPath == null)
            return "";
        int p = toPath.lastIndexOf('/');
        if (p < 0)
            p = toPath.lastIndexOf('\\');
        return (p >= 0) ? toPath.substring(p + 1) : toPath;
    }

    /**
     * The same number every AudioCacheMap in this class is constructed with.
     */
    static int getMaxCount() {
        return 1024;
    }
}
