/*
 * Drives the download, cache and ringtone services directly through onStartCommand, the same way
 * the app's intents reach them. Each test collects the services' local broadcasts into one list
 * and asserts on their order, and Host.runUntil delivers the intents those services start in turn.
 * FileDownloader runs its work on other threads, so the tests poll and sometimes sleep before
 * checking that no broadcast came late. The web host serves the audio and pages these services
 * fetch, and it is closed after every test.
 */
package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * FileDownloader, AudioCacheService with its saver, loader and updater, and SetRingtoneService,
 * each run by the intents the app sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    private static final String P = Host.P;
    private static final String FILE = "http://audio.example.org/Audio372671/night_train.mp3";

    private Host host;
    private WebHost web;
    /**
     * The list is synchronized because the cancel tests clear it while downloads may still be
     * running. The heard() method locks it while it iterates, as Collections.synchronizedList
     * requires.
     */
    private final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void start() throws Exception {
        host = new Host();
        web = new WebHost();
    }

    @After
    public void stop() {
        web.close();
    }

    /**
     * Registers one receiver with the app's LocalBroadcastManager for the given actions, each
     * prefixed with P. Host clears the manager's instance, so receivers never carry over between
     * tests.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // A filter matches only when every category of an intent is in the filter, so this lets
        // broadcasts that carry the default category through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * Returns the actions with the package prefix cut off, so that
     * "com.mivorio.dev704580.app771072.FileDownloader.broadcast.ERROR" becomes
     * "FileDownloader.broadcast.ERROR".
     */
    private List<String> heard() {
        List<String> actions = new ArrayList<>();
        synchronized (heard) {
            for (Intent intent : heard) {
                actions.add(intent.getAction().substring(P.length()));
            }
        }
        return actions;
    }

    /**
     * Builds a FileDownloader start request that refuses text/html, which is what makes the
     * moved.html request below fail.
     */
    private Intent download(String url, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void fileDownloaderDownloadsWithProgressAndRefusesWhatItIsTold() throws Exception {
        listen("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
        web.put(FILE, "audio/mpeg", new byte[5000000]);
        web.put("http://audio.example.org/moved.html", "text/html", "<html>moved</html>");
        File to = new File(host.app.getFilesDir(), "night_train.mp3");
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader gets the 5,000,000 zero bytes served as audio/mpeg, and runUntil keeps
        // polling until the finished broadcast arrives.
        downloader.onStartCommand(download(FILE, to), 0, 1);
        host.runUntil(() -> heard().contains("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(5000000, to.length());
        assertTrue(heard().indexOf("FileDownloader.broadcast.PROGRESS") < heard().indexOf("FileDownloader.broadcast.DOWNLOADED"));
        // The first broadcast heard is a PROGRESS, and it already carries the full length served.
        assertEquals(5000000, heard.get(0).getLongExtra(P + "extra.TOTAL_BYTES", 0));

        heard.clear();
        // The first request is refused by its MIME type and the second names a URL never put on
        // the web host, so each one ends in exactly one ERROR.
        downloader.onStartCommand(download("http://audio.example.org/moved.html", new File(host.app.getFilesDir(), "moved.mp3")), 0, 2);
        downloader.onStartCommand(download("http://audio.example.org/missing.mp3", new File(host.app.getFilesDir(), "missing.mp3")), 0, 3);
        host.runUntil(() -> heard().size() == 2);
        assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.ERROR"), heard());
        // A refused download leaves no file behind at its target path.
        assertFalse(new File(host.app.getFilesDir(), "moved.mp3").exists());
    }

    @Test
    public void fileDownloaderCancelsTheRunningDownloadOnce() throws Exception {
        listen("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
        web.put(FILE, "audio/mpeg", new byte[6000000]);
        // Slows the web host so the 6,000,000-byte download is still running when the cancel comes
        // in.
        web.slow(30);
        File to = new File(host.app.getFilesDir(), "night_train.mp3");
        FileDownloader downloader = host.service(FileDownloader.class);
        Intent request = download(FILE, to);
        downloader.onStartCommand(request, 0, 1);
        // Gives the download time to start on its own thread before it is cancelled.
        Thread.sleep(300);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", FILE);
        downloader.onStartCommand(cancel, 0, 2);
        host.runUntil(() -> !heard.isEmpty());
        // After the first broadcast, the test waits and runs again, so that a late DOWNLOADED,
        // ERROR or second CANCELLED would also show up in the list that must hold only one
        // CANCELLED.
        Thread.sleep(500);
        host.run();
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), heard());
        // The cancelled download's partial file is deleted.
        assertFalse(to.exists());

        // A cancel for another file leaves the download running; one naming no file cancels it.
        heard.clear();
        downloader.onStartCommand(download(FILE, to), 0, 3);
        Thread.sleep(300);
        Intent other = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        downloader.onStartCommand(other.putExtra(P + "extra.FROM_URI", "http://audio.example.org/other.mp3"), 0, 4);
        // This cancel carries no FROM_URI extra, and it is the one that stops the download.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class), 0, 5);
        host.runUntil(() -> !heard.isEmpty());
        Thread.sleep(500);
        host.run();
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), heard());
    }

    @Test
    public void cacheServiceDownloadsAutoplaysDeletesAndKeepsItsIndex() throws Exception {
        listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED");
        web.put(FILE, "audio/mpeg", new byte[300000]);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache keeps its index in this file under the app's files directory, which is read
        // back below through getFileStreamPath.
        cache.setCurrentFile("index.dat");
        final List<Intent> autoplayed = new ArrayList<>();
        // Autoplay goes through a PendingIntent broadcast, so it is caught by a receiver
        // registered on the app itself and not by the local manager.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"));
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", FILE);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 7, new Intent("test.AUTOPLAY"), 0));
        cache.onStartCommand(download, 0, 1);
        // The request is queued inside onStartCommand itself, before any main-thread work runs,
        // and the foreground notification is already up by then.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(FILE).state);
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        // runUntil delivers the FileDownloader intent that the cache starts. The index is saved
        // after the download, so SAVED is the last broadcast to wait for.
        host.runUntil(() -> heard().contains("AudioCache.broadcast.SAVED"));
        assertTrue(heard().contains("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(1, autoplayed.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
        File kept = new File(cache.getPath(FILE));
        assertEquals(300000, kept.length());

        // Reads the index from disk, not from the service, to show that the entry and its path
        // were written out.
        AudioCacheMap index = AudioCacheMap.readFrom(host.app.getFileStreamPath("index.dat"), 1024);
        assertTrue(index.has(FILE));
        assertEquals(kept.getPath(), index.getPath(FILE));
        // Asked again, the kept file is reported and the download notification goes away.
        assertTrue(cache.download(FILE));
        assertTrue(shadowOf(cache).isForegroundStopped());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", FILE);
        cache.onStartCommand(delete, 0, 2);
        host.runUntil(() -> heard().contains("AudioCache.broadcast.DELETED"));
        assertFalse(kept.exists());
        assertFalse(cache.has(FILE));
    }

    @Test
    public void aDownloadEndingAfterAFileSwitchIsRecordedInItsOwnIndex() throws Exception {
        listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.LOADED");
        web.put(FILE, "audio/mpeg", new byte[300000]);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The first host.run lets the switch to first.dat finish before the download starts.
        cache.setCurrentFile("first.dat");
        host.run();
        cache.download(FILE);
        // Takes the downloader's start intent off the queue so that it can be delivered only after
        // the switch to second.dat.
        Intent toDownloader = shadowOf(host.app).getNextStartedService();
        cache.setCurrentFile("second.dat");
        host.run();
        host.service(FileDownloader.class).onStartCommand(toDownloader, 0, 1);
        host.runUntil(() -> heard().contains("AudioCache.broadcast.DOWNLOADED"));
        // The finished download is not recorded in second.dat, which is current now. It is
        // recorded in first.dat, the index that was current when the download began.
        assertFalse(cache.has(FILE));
        AudioCacheMap first = AudioCacheMap.readFrom(host.app.getFileStreamPath("first.dat"), 1024);
        assertTrue(first.has(FILE));

        // Drops the in-memory map kept for first.dat, so switching back has to load it from disk
        // and broadcast LOADED.
        AudioCacheService.putMap("first.dat", null);
        cache.setCurrentFile("first.dat");
        host.runUntil(() -> heard().contains("AudioCache.broadcast.LOADED"));
        assertTrue(cache.has(FILE));
    }

    @Test
    public void setRingtoneServiceSetsEachKindOfSoundAndRefusesAStream() throws Exception {
        listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
        // Marks external storage as mounted before the service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        web.put(FILE, "audio/mpeg", new byte[20000]);
        SetRingtoneService service = host.service(SetRingtoneService.class);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Each item is paired with the ringtone type at the same index, so the two asset tracks
        // and the downloaded file each become a different default sound.
        AudioItem[] items = {
            new AudioItem("morning_bells.mp3", "Morning Bells", "", AudioItem.TrackType.ASSET),
            new AudioItem(FILE, "Night Train", "", AudioItem.TrackType.FILE),
            new AudioItem("evening_rain.mp3", "Evening Rain", "", AudioItem.TrackType.ASSET),
        };
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(host.app, SetRingtoneService.class);
            intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", items[i]);
            intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio372671/playlist_3");
            intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", types[i]);
            service.onStartCommand(intent, 0, i + 1);
        }
        // A STREAM item, sent with no folder, is the one refused with ERROR.
        Intent stream = new Intent(host.app, SetRingtoneService.class);
        stream.putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("http://radio.example.org:8000/quiet", "Quiet Hours Radio", "", AudioItem.TrackType.STREAM));
        stream.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        service.onStartCommand(stream, 0, 4);
        host.runUntil(() -> heard.size() == 4);
        // The broadcasts come in the order the requests were started: three sets followed by the
        // error.
        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"), heard());
        for (int type : types) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            assertNotNull(sound);
        }
    }
}
