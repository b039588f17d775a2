package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Audio372675's list names a remote M3U playlist: the screen has its manager expand it over the
 * network and save it, loads the saved list on the next start, and expands it again on Refresh
 * with the spinner in the toolbar while the manager works.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio372675ListTest {
    private static final String M3U = "http://audio.example.org/Audio372675/more.m3u";
    private static final String MANAGER = Host.P + "Audio372675.PlaylistManager.broadcast.";
    private static final String FILE = "Audio372675_playlist.json";

    private Host host;
    private WebHost web;
    private ActivityController<Audio372675> controller;
    private Audio372675 screen;
    private final List<String> broadcasts = new ArrayList<>();
    /** The STATUS extra of each broadcast, in the same order. */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new Host();
        web = new WebHost();
        serve("Night Radio", "Last Ferry");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(MANAGER + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(MANAGER.length()));
                statuses.add(intent.getStringExtra(Host.P + "PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    @After
    public void stop() {
        web.close();
    }

    /** The M3U of a station and a file. */
    private void serve(String station, String file) {
        web.put(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + station + "\nhttp://radio.example.org:8000/Audio372675\n#EXTINF:240,"
                + file + "\nhttp://audio.example.org/Audio372675/last_ferry.mp3\n");
    }

    /** Opens the screen and waits until its manager has saved the list it shows. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio372675.class, new Intent()).setup();
        screen = controller.get();
        host.runUntil(() -> (list().getAdapter() != null) && (list().getAdapter().getItemCount() == 5) && broadcasts.contains("PLAYLIST_SAVED"));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private MenuItem refresh() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private boolean spinning() {
        return refresh().isActionViewExpanded() && (refresh().getActionView() instanceof ProgressBar) && refresh().getActionView().isShown();
    }

    @Test
    public void firstStartExpandsTheListOverTheNetworkAndSavesIt() throws Exception {
        open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Dust and Gravel", "Pine Crossing", "Salt Flats", "Night Radio", "Last Ferry"), titles());
        assertEquals(PlaylistStatus.SAVED, Audio372675_PlaylistManager.getStatus(screen));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(screen, FILE);
        Playlist list = saved.getPlaylist(screen);
        assertEquals(Audio372675.class.getName(), list.id);
        assertEquals("Audio372675/playlist_5", list.folder);
        assertEquals(5, list.size());
        assertTrue(list.getItem(3).type.isLiveStream());
        assertTrue(list.getItem(4).isDownloadable());
        assertFalse(spinning());
    }

    @Test
    public void theNextStartLoadsTheSavedList() throws Exception {
        open();
        controller.pause().stop().destroy();
        // The screen saves its list when it stops.
        host.runUntil(() -> Collections.frequency(broadcasts, "PLAYLIST_SAVED") == 2);
        // The playlist is no longer on the network: only the saved copy can fill the list.
        web.close();
        web = new WebHost();
        broadcasts.clear();
        open();
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList("Dust and Gravel", "Pine Crossing", "Salt Flats", "Night Radio", "Last Ferry"), titles());
        assertTrue(((PlaylistAdapter) list().getAdapter()).getItem(3).type.isLiveStream());
    }

    @Test
    public void aCutOffSavedListIsALoadErrorAndTheListIsExpandedAgain() throws Exception {
        open();
        controller.pause().stop().destroy();
        host.runUntil(() -> Collections.frequency(broadcasts, "PLAYLIST_SAVED") == 2);
        // As after a crash while the file was written.
        Path file = host.app.getFileStreamPath(FILE).toPath();
        byte[] saved = Files.readAllBytes(file);
        Files.write(file, Arrays.copyOf(saved, saved.length / 2));
        broadcasts.clear();
        statuses.clear();
        open();
        assertEquals("ERROR_LOADING", statuses.get(broadcasts.indexOf("PLAYLIST_NOT_LOADED")));
        assertEquals(Arrays.asList("Dust and Gravel", "Pine Crossing", "Salt Flats", "Night Radio", "Last Ferry"), titles());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() throws Exception {
        open();
        serve("Dawn Radio", "First Ferry");
        broadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        host.runUntil(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertFalse(spinning());
        assertEquals(Arrays.asList("Dust and Gravel", "Pine Crossing", "Salt Flats", "Dawn Radio", "First Ferry"), titles());
        host.runUntil(() -> broadcasts.contains("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio372675_PlaylistManager.getStatus(screen));
    }

    @Test
    public void refreshKeepsThePlayingFileCurrentWhenTheListPutsItElsewhere() throws Exception {
        open();
        list().scrollToPosition(4);
        host.run();
        list().findViewHolderForAdapterPosition(4).itemView.performClick();
        AudioService player = host.service(AudioService.class);
        host.runUntil(() -> player.isPlaying());
        // The file now comes before the station.
        web.put(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:240,Last Ferry\nhttp://audio.example.org/Audio372675/last_ferry.mp3\n"
                + "#EXTINF:-1,Night Radio\nhttp://radio.example.org:8000/Audio372675\n");
        broadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals("Last Ferry", player.getCurrentItem().title);
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Night Radio", player.getCurrentItem().title);
    }

    /**
     * The screen is recreated while a file's info is read; it asks again before its list is back
     * from the manager.
     */
    @Test
    public void trackInfoReadAtRecreationComesBeforeTheList() throws Exception {
        open();
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        host.run();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if ("Track info".equals(entries.getItem(i).toString())) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        assertEquals("Dust and Gravel", Host.field(host.infoDialog(), R.id.title_text));
    }

    @Test
    public void refreshStopsTheSpinnerWhenThePlaylistCannotBeFetched() throws Exception {
        open();
        // The M3U's address now answers 404.
        web.close();
        web = new WebHost();
        broadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        host.runUntil(() -> broadcasts.contains("ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio372675_PlaylistManager.getStatus(screen));
        assertFalse(spinning());
        assertEquals(Arrays.asList("Dust and Gravel", "Pine Crossing", "Salt Flats", "Night Radio", "Last Ferry"), titles());
    }
}
