/*
 * Marks a finished download in a named audio cache file and saves that file, in two stages. On the
 * main thread, onStartCommand enters the foreground and, when AudioCacheService still holds a map
 * for the file, marks it there at once. On the worker thread, onHandleIntent checks the request,
 * takes the service's map or loads the file into a private map, marks it again and writes it.
 * Marking the same extras twice gives the same result, which is why both stages can mark. Every
 * request ends in exactly one SAVED or ERROR broadcast.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one: action
 * SET_DOWNLOADED marks extra.KEY as downloaded to extra.PATH in the map of the cache file named by
 * extra.AUDIO_CACHE_FILENAME and writes that file. Answers with a local SAVED or ERROR broadcast
 * carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The only action handled; any other action is skipped in onStartCommand and answered with
     * ERROR by onHandleIntent.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev704580.app771072.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Names the file in the app's files directory and is also the key used with
     * AudioCacheService.getMap.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev704580.app771072.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev704580.app771072.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev704580.app771072.extra.PATH";

    private static final String ACTION_SAVED = "com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev704580.app771072.AudioCacheUpdater.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setCacheDirectory(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Started with ContextCompat.startForegroundService, so every start must reach startForeground
     * within five seconds. A map AudioCacheService still holds for the file is marked here, on the
     * main thread where the service changes its maps, so that its listeners are called there too;
     * onHandleIntent then writes it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        startForeground(R.id.audio_cache_updater_notification, notification);
        // The platform may pass a null intent here; marking is skipped in that case, as it is for
        // any other action.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            AudioCacheMap map = AudioCacheService.getMap(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            if (map != null) {
                markDownloaded(map, intent);
            }
        }
        // Queues the intent behind any requests that are still waiting, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Without a map held by AudioCacheService, the file is read (or a new map begun when there is
     * no file yet).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // An empty name is rejected like a missing one, before it reaches getFileStreamPath.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || cacheFileName == null || cacheFileName.length() == 0) {
            broadcast(ACTION_ERROR, intent);
            return;
        }
        try {
            File file = getFileStreamPath(cacheFileName);
            AudioCacheMap map = AudioCacheService.getMap(cacheFileName);
            if (map == null) {
                // A map created here gets the same maximum count as AudioCacheService uses. A file
                // read here yields a private copy, so the change reaches only the file and not the
                // service's maps.
                int maxCount = AudioCacheService.getMaxCount();
                map = file.exists() ? AudioCacheMap.readFrom(file, maxCount) : new AudioCacheMap(maxCount, null);
            }
            // For a map already marked in onStartCommand this changes nothing.
            if (!markDownloaded(map, intent)) {
                // KEY or PATH was missing or empty, so nothing is written.
                broadcast(ACTION_ERROR, intent);
            } else {
                map.writeTo(file);
                broadcast(ACTION_SAVED, intent);
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a file name holding a path separator.
            e.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * False when KEY or PATH is missing.
     */
    private static boolean markDownloaded(AudioCacheMap map, Intent request) {
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        // Empty strings count as missing; for example, KEY "a" with PATH "" returns false and
        // leaves the map untouched.
        if (key == null || key.length() == 0 || path == null || path.length() == 0) {
            return false;
        }
        // Path, flag and state are all set on the same key, so a repeated call with the same
        // extras leaves the entry unchanged.
        map.setPath(key, path);
        map.setFlag(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        return true;
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras hands KEY, PATH and any autoplay extras back to the
        // receiver that acts on the result.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}
