/*
 * Persists one of the audio cache maps that AudioCacheService holds to the file of the same name
 * and reports how it went. onCreate readies AudioCacheMap and the broadcast manager before any
 * request arrives. onStartCommand runs on the main thread, enters the foreground and then queues
 * the intent. onHandleIntent takes queued intents one at a time on the IntentService worker
 * thread, so two saves never overlap. onDestroy, reached once the queue has drained, removes the
 * notification.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService registered under extra.FILENAME to that file
 * in the app's files directory, one request at a time on a worker thread, and answers with a
 * local SAVED or ERROR broadcast carrying the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * One string serves as both the key passed to AudioCacheService.getMap and the file name
     * passed to getFileStreamPath.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app771072.extra.FILENAME";

    private static final String ACTION_SAVED = "com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev704580.app771072.AudioCacheSaver.broadcast.ERROR";

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so broadcast() always finds
     * it set.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done once per service instance, before the first onHandleIntent call.
        AudioCacheMap.setCacheDirectory(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * AudioCacheService starts this with ContextCompat.startForegroundService, so every start
     * must reach startForeground within five seconds. The channel is the one AudioCacheService
     * creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        startForeground(R.id.audio_cache_saver_notification, notification);
        // The notification is posted before the intent is queued, so each start meets the
        // foreground deadline even while earlier saves are still being written.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // When AudioCacheService holds no map under this name, the request is answered with ERROR
        // and no file is touched.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            broadcast(ACTION_ERROR, intent);
        } else {
            try {
                map.writeTo(getFileStreamPath(fileName));
                broadcast(ACTION_SAVED, intent);
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a file name holding a path separator.
                e.printStackTrace();
                broadcast(ACTION_ERROR, intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, FILENAME included, so a receiver can tell
        // which save it answers.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}
