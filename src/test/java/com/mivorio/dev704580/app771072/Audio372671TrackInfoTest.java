package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The context menu of Audio372671's rows: track info for each kind of track, and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio372671TrackInfoTest {
    private static final String STREAM = "http://radio.example.org:8000/quiet";
    private static final String FILE = "http://audio.example.org/Audio372671/night_train.mp3";
    private static final String NL = System.getProperty("line.separator");

    private Host host;
    private WebHost web;
    private ActivityController<Audio372671> controller;
    private Audio372671 screen;

    @Before
    public void open() throws Exception {
        host = new Host();
        web = new WebHost();
        controller = Robolectric.buildActivity(Audio372671.class, new Intent()).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void close() {
        web.close();
    }

    /** Long-presses a row and picks an entry of the context menu it opens. */
    private void contextMenu(int position, String entry) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.run();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        host.run();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(position).title, shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItem(i).toString())) {
                shadowOf(menu.getListView()).performItemClick(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Waits for the info dialog and returns it. */
    private Dialog infoDialog() throws Exception {
        host.runUntil(() -> (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    private void tags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void liveStreamInfoComesFromTheStationsStatusPage() throws Exception {
        web.put("http://radio.example.org:8000/7.html", "text/html", "<html><body>12,1,40,100,9,128,Night Shift - Blue Lines</body></html>");
        contextMenu(3, "Track info");
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog));
        Dialog info = infoDialog();
        assertEquals("Quiet Hours Radio" + NL + NL + "Night Shift - Blue Lines", field(info, R.id.title_text));
        assertEquals("Online" + NL + "12 listeners (9 unique)" + NL + "Peak: 40 listeners" + NL + "Maximum: 100 listeners" + NL + "128 kbps",
                field(info, R.id.shoutcast_text));
        assertEquals("The station, live", field(info, R.id.description_text));
    }

    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
        contextMenu(3, "Track info");
        Dialog first = infoDialog();
        assertEquals("Quiet Hours Radio", field(first, R.id.title_text));
        assertEquals("", field(first, R.id.shoutcast_text));
        first.dismiss();
        web.put("http://radio.example.org:8000/7.html", "text/html", "12,1,40,100,9,128,Later");
        contextMenu(3, "Track info");
        assertEquals("Quiet Hours Radio", field(infoDialog(), R.id.title_text));
    }

    @Test
    public void assetInfoComesFromTheFilesTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = screen.getAssets().openFd("Audio372671/playlist_3/morning_bells.mp3");
        tags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), "Morning Bells", "The Quiet Hours", "Early Light", "2016");
        file.close();
        contextMenu(0, "Track info");
        Dialog info = infoDialog();
        assertEquals("Morning Bells", field(info, R.id.title_text));
        assertEquals("The Quiet Hours", field(info, R.id.artist_text));
        assertEquals("Early Light", field(info, R.id.album_text));
        assertEquals("2016", field(info, R.id.year_text));
        assertEquals("Bells across the valley at dawn", field(info, R.id.description_text));
    }

    @Test
    public void urlTrackInfoComesFromItsTags() throws Exception {
        tags(DataSource.toDataSource(FILE, new HashMap<String, String>()), "Night Train", "Salt and Cedar", "Coastlines", "2018");
        contextMenu(4, "Track info");
        Dialog info = infoDialog();
        assertEquals("Salt and Cedar", field(info, R.id.artist_text));
        assertEquals("Coastlines", field(info, R.id.album_text));
        assertEquals("2018", field(info, R.id.year_text));
    }

    @Test
    public void aTrackThatCannotBeReadSaysSo() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio372671.class.getName(), "Quiet Hours");
        builder.folder = "Audio372671/playlist_3";
        new Playlist.PlaylistLoader(builder.addTracks(new String[] { "removed.mp3" }, new String[] { "Removed" }, new String[] { "" }, new String[] { "asset" }).build())
                .save(screen, "Audio372671_playlist.json");
        host.service(Audio372671_PlaylistManager.class).onStartCommand(Audio372671_PlaylistManager.createLoadIntent(screen, "Audio372671_playlist.json"), 0, 1);
        host.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == 1);
        contextMenu(0, "Track info");
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void infoDialogAndItsScrollComeBackAfterRecreation() throws Exception {
        contextMenu(1, "Track info");
        Dialog info = infoDialog();
        host.run();
        ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 7);
        int scrolled = scroll.getScrollY();
        controller.recreate();
        screen = controller.get();
        // Android shows the screen's managed dialogs again; Robolectric leaves that to the host.
        screen.showDialog(2);
        host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(info, again);
        host.run();
        assertTrue(scrolled > 0);
        assertTrue(again.isShowing());
        assertEquals("Harbour Wind", field(again, R.id.title_text));
        assertEquals("Wind and rigging in the old harbour", field(again, R.id.description_text));
        assertEquals(scrolled, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void sharesTheTrack() {
        contextMenu(4, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night Train " + FILE, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
