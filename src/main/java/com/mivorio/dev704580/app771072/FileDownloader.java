/*
 * Downloads a URL to a file on the IntentService worker thread, one request at a time, and reports
 * each stage through local broadcasts (downloading, progress, downloaded, error, cancelled) that
 * carry the request's extras. Cancel intents are acted on at once in onStartCommand on the main
 * thread. There they record a per-URI cancel time and, when they match the running download, set
 * the volatile cancelled flags of the service and of its ProgressBroadcaster. onHandleIntent then
 * skips cancel intents, drops requests cancelled before their turn, and hands the rest to
 * downloadFile, which holds a Wi-Fi lock around the HttpDownloader transfer.
 */
package com.mivorio.dev704580.app771072;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link IntentService} that downloads files on a separate handler thread and
 * reports progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev704580.app771072.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev704580.app771072.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev704580.app771072.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev704580.app771072.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev704580.app771072.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev704580.app771072.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev704580.app771072.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev704580.app771072.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev704580.app771072.extra.OVERWRITE";

    private static final String ACTION_DOWNLOADING = "com.mivorio.dev704580.app771072.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev704580.app771072.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev704580.app771072.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = "com.mivorio.dev704580.app771072.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.mivorio.dev704580.app771072.FileDownloader.broadcast.CANCELLED";
    
    /**
     * Replaced for each download in downloadFile; cancel requests and onDestroy flag it so the
     * running transfer learns of the cancel through publishProgress's return value.
     */
    ProgressBroadcaster progressReporter;
    LocalBroadcastManager broadcastManager;
    /**
     * These three fields describe the current download: the worker thread writes them and
     * onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * The time of the last cancel request for each URI. A queued request for that URI that is not
     * newer than the cancel is not downloaded when its turn comes.
     */
    private final Map<String, Long> cancelTimestamps = Collections.synchronizedMap(new HashMap<String, Long>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a download still in progress at its next progress callback, in addition to marking
        // the service as cancelled.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, which the check below treats as unset.
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Stored even when this URI is not running now, so a queued request for it is
                // skipped later in onHandleIntent.
                cancelTimestamps.put(uri, requestTimestamp);
                boolean timestampOk;

                //If both timestamps are set, a cancel request older than the
                //current download does not cancel it.
                if (requestTimestamp != 0 && timestamp != 0 && requestTimestamp < timestamp) {
                    timestampOk = false;
                } else {
                    timestampOk = true;
                }

                // A null URI cancels whatever is running, an empty URI cancels nothing here, and
                // any other URI must equal the current download's.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                }
            }
        }
        // Cancel intents are queued as well, so the worker receives them and ignores them in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued too only so that the service
        // stops after its last start as usual.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset because a cancel that arrived between downloads may have left the flag set from a
        // finished request.
        cancelled = false;
        final String fromUriParam;
        fromUri = fromUriParam = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        Long cancelTimestamp = cancelTimestamps.get(fromUriParam);
        // Example: a cancel stamped 500 skips this URI's requests stamped 500 or earlier, while
        // one stamped 600 runs; a cancel sent with no timestamp stores 0, which matches later
        // requests that also lack one.
        if (cancelTimestamp != null && cancelTimestamp >= timestamp) {
            broadcastCancelled(fromUriParam, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeaderParam = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUriParam != null && toPath != null) {
            File result = downloadFile(fromUriParam, toPath, acceptHeaderParam, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even if a file
            // was returned; a null result means an error broadcast was already sent.
            if (cancelled) {
                broadcastCancelled(fromUriParam, intent);
            } else if (result != null) {
                String downloadedTo = result.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Request extras are copied first, so the resolved destination path below
                    // replaces the caller's TO_PATH.
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUriParam);
                broadcast.putExtra(EXTRA_TO_PATH, downloadedTo);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Reached when the source URI or the destination path is missing.
            broadcastError(fromUriParam, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        // Returns null for missing arguments; onHandleIntent never calls it with nulls.
        if (fromUri == null || toPath == null) {
            return null;
        } else {
            File toFile = new File(toPath);
            // For a directory, a file name is guessed from the URL and appended, e.g. toPath
            // "/sdcard/dl" and a URL ending in "a.pdf" give "/sdcard/dl/a.pdf".
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    //noinspection ConstantConditions
                    toFile = new File(toFile, filename);
                }
            }

            // When overwriting is off and the file exists, no request is made and the existing
            // file is returned, so the caller broadcasts DOWNLOADED for it.
            if (overwrite || !toFile.exists()) {
                File downloadedFile = null;

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                //noinspection ConstantConditions
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the one release in the finally block frees it;
                        // if acquire fails the download goes on without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String downloadingTo = toFile.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        broadcast.putExtras(requestIntent.getExtras());
                    }
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, downloadingTo);
                    broadcastManager.sendBroadcast(broadcast);

                    // The reporter gets its own copy of the request intent. A cancel that arrives
                    // before this assignment flags only the service field, which onHandleIntent
                    // checks after the transfer.
                    progressReporter = new ProgressBroadcaster(fromUri, new Intent(requestIntent));
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // Checked before download so a rejected type writes nothing; the
                        // connection is closed and the FileNotFoundException lands in the
                        // IOException handler below.
                        if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        // The reporter is passed in so progress broadcasts and cancel checks
                        // happen during the transfer.
                        HttpDownloader.download(connection, toFile, progressReporter);
                    }

                    downloadedFile = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), requestIntent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

                return downloadedFile;
            } else {
                return toFile;
            }
        }
    }

    /**
     * Request extras go in first, so the FROM_URI put afterwards wins over any copied value.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Same layout as the cancelled broadcast, plus the error message, which may be null when the
     * exception has none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Progress listener for one download: it turns progress callbacks into PROGRESS broadcasts and
     * passes the cancel flag back to the downloader.
     */
    final class ProgressBroadcaster implements HttpDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        /** Set on the main thread by a cancel and read on the worker thread. */
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size but at least 2 MiB: 100,000,000 bytes gives
            // 5,000,000, 10,000,000 gives 2,097,152, and before setTotalBytes runs the total is 0,
            // so 2 MiB.
            final long minBufferSize = 2097152;
            final double desiredBufferRatio = 0.05;
            double sz = totalBytes * desiredBufferRatio;
            // The double-to-int cast clamps at Integer.MAX_VALUE for totals above roughly 42.9 GB.
            return Math.max((int)sz, (int)minBufferSize);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcast.putExtras(requestIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }
            // Returning the flag lets the downloader learn of a cancel at each progress step.
            return cancelled;
        }
    }
}
