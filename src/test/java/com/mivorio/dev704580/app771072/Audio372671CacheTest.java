package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache entries of Audio372671's context menu, through the screen, AudioCacheService,
 * FileDownloader and AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio372671CacheTest {
    private static final String FILE = "http://audio.example.org/Audio372671/night_train.mp3";
    private static final int SIZE = 3000000;

    private Host host;
    private WebHost web;
    private ActivityController<Audio372671> controller;
    private Audio372671 screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        web = new WebHost();
        web.put(FILE, "audio/mpeg", new byte[SIZE]);
        controller = Robolectric.buildActivity(Audio372671.class, new Intent()).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void close() {
        web.close();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /** Long-presses the row; answers the context menu's entries, picking the one given if any. */
    private List<String> contextMenu(int position, String pick) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.run();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        host.run();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        if (pick != null) {
            shadowOf(menu.getListView()).performItemClick(titles.indexOf(pick));
        } else {
            menu.dismiss();
        }
        host.run();
        return titles;
    }

    @Test
    public void downloadAndPlayKeepsTheFilePlaysItAndDeleteRemovesIt() throws Exception {
        assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Stream"), contextMenu(4, null));
        contextMenu(4, "Download and play");
        assertNotNull(shadowOf(cache()).getLastForegroundNotification());
        host.runUntil(() -> player().isPlaying());
        assertEquals("Night Train", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
        assertTrue(cache().has(FILE));
        File file = new File(cache().getPath(FILE));
        assertEquals(SIZE, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(FILE).state);

        assertEquals(Arrays.asList("Track info", "Share", "Delete download", "Pause", "Stop", "Restart"), contextMenu(4, null));
        contextMenu(4, "Delete download");
        host.runUntil(() -> !file.exists());
        assertFalse(cache().has(FILE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        web.slow(30);
        contextMenu(4, "Download");
        host.runUntil(() -> cache().getItem(FILE).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("Track info", "Share", "Cancel download", "Stream"), contextMenu(4, null));
        contextMenu(4, "Cancel download");
        host.runUntil(() -> cache().getItem(FILE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().has(FILE));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void streamPlaysTheFileOverTheNetwork() throws Exception {
        contextMenu(4, "Stream");
        host.runUntil(() -> player().isPlaying());
        assertEquals("Night Train", player().getCurrentItem().title);
        assertTrue(player().isStreaming());
    }

    @Test
    public void aKeptFileThatIsGoneIsForgottenWhenTheScreenConnects() throws Exception {
        contextMenu(4, "Download");
        host.runUntil(() -> cache().has(FILE));
        assertTrue(new File(cache().getPath(FILE)).delete());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio372671.class, new Intent()).setup();
        screen = controller.get();
        host.runUntil(() -> !cache().has(FILE));
        assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Stream"), contextMenu(4, null));
    }
}
