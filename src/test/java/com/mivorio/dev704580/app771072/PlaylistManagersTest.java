/*
 * Drives every playlist manager service through load, expand, save and cancel jobs and checks how
 * each job ends. Each test loops over MANAGERS and starts a job by calling the service's
 * onStartCommand with an intent built by job, load or expand. run or await then pumps the host
 * until ending finds a finishing broadcast in received, which the one receiver registered in
 * listen fills for all managers. Besides that broadcast, each test checks the manager's stored
 * status and its shared list through the Manager's function references. received is cleared before
 * each job, and startId grows across every call in a test.
 */
package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs each job through all fifteen playlist managers as the screens start them: under the
 * manager's own action prefix, with the shared extras, reading the end of the job from the
 * manager's local broadcasts and its stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are common to all managers and carry no manager id, unlike actions, which each
     * manager puts under its own prefix.
     */
    private static final String EXTRA = Host.P + "PlaylistManager.extra.";
    /**
     * Suffixes of the broadcasts a manager sends; listen registers each under every manager's
     * prefix, so one receiver hears all seventy-five actions.
     */
    private static final String[] BROADCASTS = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" };

    /**
     * A manager's service with its stored-status reader and its shared list (the names differ).
     */
    private static final class Manager {
        /**
         * The manager's service class; its simple name also yields the manager's id.
         */
        final Class<? extends IntentService> type;
        /**
         * Reads back the status the manager stored, given the app context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Replaces the list the manager shares with screens and the player; tests set it to null
         * before a load so a leftover list cannot pass as the loaded one.
         */
        final Consumer<Playlist> share;
        final Supplier<Playlist> shared;

        Manager(Class<? extends IntentService> type, Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> share, Supplier<Playlist> shared) {
            this.type = type;
            this.status = status;
            this.share = share;
            this.shared = shared;
        }

        /** "Audio372625", as the screens name it. */
        String id() {
            // Cuts the simple name at its first underscore, so Audio372625_PlaylistManager gives
            // Audio372625; a class name with no underscore makes indexOf return -1 and substring
            // throw.
            return type.getSimpleName().substring(0, type.getSimpleName().indexOf('_'));
        }

        String prefix() {
            // Actions are this prefix plus "action.X" or "broadcast.X", so no two managers share
            // an action.
            return Host.P + id() + ".PlaylistManager.";
        }
    }

    /**
     * The managers name their status reader and shared-list accessors differently; the method
     * references let every test treat all fifteen alike.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio372625_PlaylistManager.class, Audio372625_PlaylistManager::readStatus, Audio372625_PlaylistManager::setCurrentPlaylist, Audio372625_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372628_PlaylistManager.class, Audio372628_PlaylistManager::readStatus, Audio372628_PlaylistManager::setLastPlaylist, Audio372628_PlaylistManager::getLastPlaylist),
        new Manager(Audio372633_PlaylistManager.class, Audio372633_PlaylistManager::readStatus, Audio372633_PlaylistManager::setLoadedPlaylist, Audio372633_PlaylistManager::getLoadedPlaylist),
        new Manager(Audio372671_PlaylistManager.class, Audio372671_PlaylistManager::getStoredStatus, Audio372671_PlaylistManager::setCurrentPlaylist, Audio372671_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372674_PlaylistManager.class, Audio372674_PlaylistManager::getStatus, Audio372674_PlaylistManager::setCurrentPlaylist, Audio372674_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372675_PlaylistManager.class, Audio372675_PlaylistManager::getStatus, Audio372675_PlaylistManager::setCurrentPlaylist, Audio372675_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372676_PlaylistManager.class, Audio372676_PlaylistManager::readStatus, Audio372676_PlaylistManager::setCurrentPlaylist, Audio372676_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372679_PlaylistManager.class, Audio372679_PlaylistManager::getStatus, Audio372679_PlaylistManager::setCurrentPlaylist, Audio372679_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372680_PlaylistManager.class, Audio372680_PlaylistManager::getStatus, Audio372680_PlaylistManager::setCurrentPlaylist, Audio372680_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372683_PlaylistManager.class, Audio372683_PlaylistManager::readStatus, Audio372683_PlaylistManager::setLastPlaylist, Audio372683_PlaylistManager::getLastPlaylist),
        new Manager(Audio372685_PlaylistManager.class, Audio372685_PlaylistManager::readStatus, Audio372685_PlaylistManager::setCurrentPlaylist, Audio372685_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372687_PlaylistManager.class, Audio372687_PlaylistManager::getStatus, Audio372687_PlaylistManager::setCurrentPlaylist, Audio372687_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372690_PlaylistManager.class, Audio372690_PlaylistManager::readStatus, Audio372690_PlaylistManager::setCurrentPlaylist, Audio372690_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372692_PlaylistManager.class, Audio372692_PlaylistManager::getStatus, Audio372692_PlaylistManager::setCurrentPlaylist, Audio372692_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio372693_PlaylistManager.class, Audio372693_PlaylistManager::readStatus, Audio372693_PlaylistManager::setCurrentPlaylist, Audio372693_PlaylistManager::getCurrentPlaylist),
    };

    private final Host host = new Host();
    /**
     * Every broadcast heard, in arrival order; run clears it before each job, so index 0 is that
     * job's first broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Gives each onStartCommand a fresh, rising start id, as the system would, across all managers
     * in a test.
     */
    private int startId;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String name : BROADCASTS) {
                filter.addAction(m.prefix() + "broadcast." + name);
            }
        }
        // An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before every test on the app's LocalBroadcastManager; stop unregisters it so
        // receivers never pile up across tests.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        for (Manager m : MANAGERS) {
            // Destroys each manager service the host handed out, so the test ends with none left
            // running.
            host.service(m.type).onDestroy();
        }
    }

    @Test
    public void loadsAFreshSavedList() throws Exception {
        // The saved list's id is Audio372671, so every manager reports that id on load, whatever
        // its own id is.
        save(quietHours(), "fresh.json");
        for (Manager m : MANAGERS) {
            m.share.accept(null);
            // A 60000 ms age limit easily covers a file written moments ago, so the load must end
            // FRESH.
            Intent loaded = run(m, load(m, "fresh.json", 60000L), "PLAYLIST_LOADED");
            assertEquals("fresh.json", loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals("Audio372671", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.id(), PlaylistStatus.FRESH, m.status.apply(host.app));
            assertQuietHours(m.id(), m.shared.get());
        }
    }

    @Test
    public void reportsAStaleMissingOrCutOffFileAsNotLoaded() throws Exception {
        save(quietHours(), "stale.json");
        byte[] saved = Files.readAllBytes(host.app.getFileStreamPath("stale.json").toPath());
        // The cut copy keeps the first half of the saved bytes, for example 800 of 1600, so its
        // content stops short and the load ends ERROR_LOADING rather than NOT_FOUND.
        Files.write(host.app.getFileStreamPath("cut.json").toPath(), Arrays.copyOf(saved, saved.length / 2));
        // After 5 ms the saved file is older than the 1 ms limit used below, which is what makes
        // that load STALE.
        Thread.sleep(5);
        for (Manager m : MANAGERS) {
            m.share.accept(null);
            Intent stale = run(m, load(m, "stale.json", 1L), "PLAYLIST_NOT_LOADED");
            assertEquals(m.id(), "STALE", stale.getStringExtra(EXTRA + "STATUS"));
            assertEquals(m.id(), PlaylistStatus.STALE, m.status.apply(host.app));
            Intent missing = run(m, load(m, "missing.json", 60000L), "PLAYLIST_NOT_LOADED");
            assertEquals(m.id(), "NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
            assertEquals("missing.json", missing.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(m.id(), PlaylistStatus.NOT_FOUND, m.status.apply(host.app));
            Intent cut = run(m, load(m, "cut.json", 60000L), "PLAYLIST_NOT_LOADED");
            assertEquals(m.id(), "ERROR_LOADING", cut.getStringExtra(EXTRA + "STATUS"));
            assertEquals(m.id(), PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));
            // None of the three failed loads may set a list, so the null set before them remains.
            assertNull(m.id(), m.shared.get());
        }
    }

    /**
     * As a screen does: the manager is handed the list without tracks, expands it from the
     * screen's four arrays and saves it. The player waits for that list to play its second track
     * and is handed the expanded list.
     */
    @Test
    public void expandsTheCurrentListFromItsArraysAndSavesIt() throws Exception {
        // The real player from the host; its playlist is cleared each round so it can only get the
        // list the manager expands.
        AudioService player = host.service(AudioService.class);
        for (Manager m : MANAGERS) {
            // The template has id, title and folder but no tracks, so the expand must fill them
            // in.
            m.share.accept(quietHoursTemplate().build());
            player.setPlaylist(null);
            // Asks to play track index 1 of list Audio372671 before that list has tracks; the
            // player must wait for it.
            player.onStartCommand(new Intent(Host.P + "audio.action.PLAY").putExtra(Host.P + "extra.PLAYLIST_ID", "Audio372671")
                    .putExtra(Host.P + "extra.TRACK_INDEX", 1), 0, ++startId);
            // ending passes over PLAYLIST_EXPANDED and returns PLAYLIST_SAVED, so the job has to
            // send both.
            Intent saved = run(m, expand(m), "PLAYLIST_SAVED");
            assertEquals(m.prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            // assertSame: the player holds the very object the manager shares, not a copy, and
            // plays its second track.
            assertSame(m.id(), m.shared.get(), player.getPlaylist());
            assertEquals(m.id(), "Harbour Wind", player.getCurrentItem().title);
            assertEquals("Audio372671", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.id() + "_playlist.json", saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(m.id(), PlaylistStatus.SAVED, m.status.apply(host.app));
            assertQuietHours(m.id(), m.shared.get());
            // Reading the file back shows the save wrote the expanded tracks, not the empty
            // template.
            assertQuietHours(m.id(), reload(m.id() + "_playlist.json"));
        }
    }

    /**
     * A cancel ends the expand that follows it with one error, CANCELLED_EXPANDING; the next job
     * shows that no other error came after it.
     */
    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
        for (Manager m : MANAGERS) {
            m.share.accept(quietHoursTemplate().build());
            received.clear();
            IntentService service = host.service(m.type);
            // The three commands are queued in this order; the SAVE carries no filename, which the
            // save test shows ends in ERROR_SAVING.
            service.onStartCommand(job(m, "CANCEL"), 0, ++startId);
            service.onStartCommand(expand(m), 0, ++startId);
            service.onStartCommand(job(m, "SAVE"), 0, ++startId);
            // An IntentService handles its commands one at a time in order, so once ERROR_SAVING
            // arrives, any error the expand sent is already in received.
            host.runUntil(() -> statuses().contains("ERROR_SAVING"));
            // The exact list proves the expand ended with a single error and nothing else failed
            // between it and the save.
            assertEquals(m.id(), Arrays.asList("CANCELLED_EXPANDING", "ERROR_SAVING"), statuses());
        }
    }

    @Test
    public void savesTheCurrentListAndRejectsAMissingName() throws Exception {
        for (Manager m : MANAGERS) {
            m.share.accept(quietHours());
            Intent saved = run(m, job(m, "SAVE").putExtra(EXTRA + "FILENAME", m.id() + "_playlist.json"), "PLAYLIST_SAVED");
            assertEquals(m.id() + "_playlist.json", saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(m.id(), PlaylistStatus.SAVED, m.status.apply(host.app));
            assertQuietHours(m.id(), reload(m.id() + "_playlist.json"));
            // The same SAVE action without a FILENAME extra must end in ERROR rather than a save.
            Intent error = run(m, job(m, "SAVE"), "ERROR");
            assertEquals(m.id(), "ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(m.id(), PlaylistStatus.ERROR_SAVING, m.status.apply(host.app));
        }
    }

    /**
     * The file is a pipe, so the load waits inside the loader until the test writes to it: the
     * cancel reaches a load that is running.
     */
    @Test
    public void cancelEndsARunningLoad() throws Exception {
        save(quietHours(), "saved.json");
        byte[] saved = Files.readAllBytes(host.app.getFileStreamPath("saved.json").toPath());
        for (Manager m : MANAGERS) {
            m.share.accept(null);
            // The pipe takes the name of the manager's own list file.
            File pipe = host.app.getFileStreamPath(m.id() + "_playlist.json");
            // mkfifo must exist on the test machine and exit with 0.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start().waitFor());
            received.clear();
            IntentService service = host.service(m.type);
            // The loader opens the pipe and blocks there until a writer appears.
            service.onStartCommand(load(m, pipe.getName(), 0L), 0, ++startId);
            // openWhenRead returns only after the loader has opened the pipe for reading, so the
            // cancel below reaches a load that is in progress.
            try (OutputStream out = openWhenRead(pipe)) {
                service.onStartCommand(job(m, "CANCEL"), 0, ++startId);
                // Writing the whole list and closing the stream means the loader is not left
                // blocked; the job must still end CANCELLED_LOADING.
                out.write(saved);
            }
            Intent error = await(m, "ERROR");
            assertEquals(m.id(), "CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(m.id(), PlaylistStatus.CANCELLED_LOADING, m.status.apply(host.app));
            assertNull(m.id(), m.shared.get());
        }
    }

    private Intent job(Manager m, String action) {
        // An explicit intent: the action carries the manager's prefix and the component is the
        // manager class, the same intent a screen would send.
        return new Intent(m.prefix() + "action." + action, null, host.app, m.type);
    }

    private Intent expand(Manager m) {
        // Carries the four resource arrays of Audio372671, the file to save to and
        // SAVE_AFTER_EXPANDING, so one job sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return job(m, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio372671_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio372671_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio372671_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio372671_track_types)
                .putExtra(EXTRA + "FILENAME", m.id() + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The statuses of the errors received, in order. */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Only ERROR broadcasts count; their STATUS extra names the failure.
            if (intent.getAction().endsWith(".broadcast.ERROR")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private Intent load(Manager m, String fileName, long maxAgeMillis) {
        // The age limit in milliseconds that a file must not exceed to load as FRESH.
        return job(m, "LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /**
     * Starts the job and returns the broadcast that ends it, which must be the expected one.
     */
    private Intent run(Manager m, Intent job, String end) throws Exception {
        // Cleared first so ending cannot pick up a broadcast from an earlier job.
        received.clear();
        host.service(m.type).onStartCommand(job, 0, ++startId);
        return await(m, end);
    }

    private Intent await(Manager m, String end) throws Exception {
        // Pumps the host until some broadcast that ends a job has arrived.
        host.runUntil(() -> ending(end) != null);
        Intent last = ending(end);
        // Compares whole actions; on a wrong ending the message names the manager and the STATUS
        // it got, such as "Audio372625 NOT_FOUND" when PLAYLIST_LOADED was expected.
        assertEquals(m.id() + " " + last.getStringExtra(EXTRA + "STATUS"), m.prefix() + "broadcast." + end, last.getAction());
        return last;
    }

    /**
     * The expected broadcast, or one that ends a job otherwise; PLAYLIST_EXPANDED may be followed
     * by the save's.
     */
    private Intent ending(String end) {
        for (Intent intent : received) {
            // First match wins: expecting PLAYLIST_SAVED with [EXPANDED, SAVED] received, EXPANDED
            // is skipped and SAVED returned; with [ERROR], ERROR is returned and await's check
            // fails instead of waiting on.
            if (intent.getAction().endsWith(".broadcast." + end) || !intent.getAction().endsWith(".broadcast.PLAYLIST_EXPANDED")) {
                return intent;
            }
        }
        // null keeps runUntil waiting.
        return null;
    }

    /**
     * Opens the pipe for writing; that returns once the manager's loader has opened it.
     */
    private static OutputStream openWhenRead(File pipe) throws Exception {
        // Opening a pipe for writing blocks until a reader opens it, so the open runs on its own
        // thread.
        FutureTask<OutputStream> open = new FutureTask<>(() -> new FileOutputStream(pipe));
        Thread opener = new Thread(open);
        // A daemon thread, so a pipe that is never read cannot keep the JVM alive.
        opener.setDaemon(true);
        opener.start();
        // Gives up with a TimeoutException if the loader has not opened the pipe within ten
        // seconds.
        return open.get(10, TimeUnit.SECONDS);
    }

    private Playlist.PlaylistBuilder quietHoursTemplate() {
        // Only id, title, folder and description are set; assertQuietHours checks these exact
        // values.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio372671", "Quiet Hours");
        builder.folder = "Audio372671/playlist_3";
        builder.description = "Calm sounds for the evening";
        return builder;
    }

    private Playlist quietHours() {
        // Adds the five tracks from the four parallel arrays, read through the app's resources.
        return quietHoursTemplate().addTracks(host.app, R.array.Audio372671_track_files, R.array.Audio372671_track_titles,
                R.array.Audio372671_track_descriptions, R.array.Audio372671_track_types).build();
    }

    private void save(Playlist playlist, String fileName) throws Exception {
        // Writes into the app's private files, where getFileStreamPath finds it.
        new Playlist.PlaylistLoader(playlist).save(host.app, fileName);
    }

    private Playlist reload(String fileName) throws Exception {
        // A fresh loader, so the check reads only what is on disk.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, fileName);
        return loader.getPlaylist(host.app);
    }

    private static void assertQuietHours(String manager, Playlist playlist) {
        assertEquals(manager, "Audio372671", playlist.id);
        assertEquals(manager, "Quiet Hours", playlist.title);
        assertEquals(manager, "Calm sounds for the evening", playlist.description);
        assertEquals(manager, "Audio372671/playlist_3", playlist.folder);
        // Five tracks, with the second's title, the third's description and the first being an
        // asset, pin down the full list.
        assertEquals(manager, 5, playlist.size());
        assertEquals(manager, "Harbour Wind", playlist.getItem(1).title);
        assertEquals(manager, "Rain on the roof after dark", playlist.getItem(2).description);
        assertTrue(manager, playlist.getItem(0).isAsset());
    }
}
