/*
 * Loads a saved audio cache map on request and publishes it through AudioCacheService for the rest
 * of the app. Each outcome the code handles ends in one local broadcast, so a caller waiting on
 * the three actions hears back even on failure. The cache directory is fixed in onCreate before
 * any request runs, so relative file names in a loaded map resolve to the process-wide folder.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the audio cache file named by extra.FILENAME from the app's files directory, one request
 * at a time on a worker thread, registers the map with AudioCacheService.putMap under that name,
 * and answers with a local LOADED, FILE_NOT_FOUND or ERROR broadcast carrying the request's
 * extras (FILENAME, and MERGE_AND_DELETE when it was set).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app771072.extra.FILENAME";

    private static final String ACTION_LOADED = "com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR = "com.mivorio.dev704580.app771072.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before readFrom, since the first call fixes the directory for the whole
        // process.
        AudioCacheMap.setCacheDirectory(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName == null || fileName.length() == 0) {
            broadcast(ACTION_ERROR, intent);
            return;
        }
        try {
            File file = getFileStreamPath(fileName);
            // A file that vanishes between this check and readFrom raises FileNotFoundException,
            // an IOException, and so ends as ERROR rather than FILE_NOT_FOUND.
            if (!file.exists()) {
                broadcast(ACTION_FILE_NOT_FOUND, intent);
                return;
            }
            // getMaxCount caps the map while it is read: entries past the cap are evicted at once,
            // and their cached files inside the cache directory are deleted.
            AudioCacheMap map = AudioCacheMap.readFrom(file, AudioCacheService.getMaxCount());
            AudioCacheService.putMap(fileName, map);
            broadcast(ACTION_LOADED, intent);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a file name holding a path separator.
            e.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT as well, since a filter matches
        // only when it holds every category of the Intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so a receiver can match the reply to its request
        // by FILENAME.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}
