/*
 * Runs each AudioListActivity screen named in the parameters against the asset folder that holds
 * its tracks. Before each test, the web host serves a playlist with a live station and a file, and
 * open() waits until the two asset tracks and those two expanded entries are listed. The helpers
 * reach rows through the RecyclerView and the info dialog through the long-press menu. A station's
 * status page is served only when a test puts it there. Host delivers the started service intents
 * and runs the main thread in between.
 */
package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev704580.app771072.Host.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The screens built on AudioListActivity, run as a user runs them: each lists two asset tracks
 * and a playlist its manager expands into a station and a file, plays a tapped track, and shows a
 * track's info through the screen's own helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreensTest {
    private static final String NL = System.getProperty("line.separator");

    /**
     * Each row gives the activity class name, which Host.P prefixes, and the asset folder that
     * item URLs are relative to.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "Audio372625", "Audio372625/tracks" },
            { "Audio372628", "Audio372628/tracks" },
            { "Audio372633", "Audio372633/tracks" },
            { "Audio372674", "Audio372674/tracks" },
            { "Audio372676", "Audio372676/tracks" },
            { "Audio372679", "Audio372679/tracks" },
            { "Audio372687", "Audio372687/tracks" },
            { "Audio372690", "Audio372690/tracks" },
            { "Audio372693", "Audio372693/tracks" },
        });
    }

    private final String name;
    private final String folder;
    private Host host;
    private WebHost web;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ListScreensTest(String name, String folder) {
        this.name = name;
        this.folder = folder;
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        web = new WebHost();
        // The playlist's first entry, with a length of -1, becomes the live station. The second
        // becomes a 240-second file.
        web.put("http://audio.example.org/" + name + "/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Night Radio\nhttp://radio.example.org:8000/" + name
                + "\n#EXTINF:240,Last Ferry\nhttp://audio.example.org/" + name + "/last_ferry.mp3\n");
        open();
    }

    private void open() throws Exception {
        // The controller's setup runs the screen through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(Host.P + name).asSubclass(Activity.class), new Intent()).setup();
        screen = controller.get();
        // Four items means that both asset tracks are listed and the playlist has been expanded
        // into its two entries.
        host.runUntil(() -> list().getAdapter().getItemCount() == 4);
    }

    @After
    public void close() {
        web.close();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private View row(int position) {
        // The row is scrolled to and laid out first, because a view holder exists only for a row
        // that is shown.
        list().scrollToPosition(position);
        host.run();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void trackInfo(int position) {
        row(position).performLongClick();
        host.run();
        // The long press opens a framework AlertDialog titled with the track's title, and its
        // first entry is "Track info".
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(item(position).title, shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        assertEquals("Track info", entries.getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        host.run();
    }

    private void statusPage(String body) throws Exception {
        // This is the station's status page. Its comma-separated fields are turned into the info
        // text checked below, for example "12,1,40,100,9,128,..." becomes Online, 12 listeners (9
        // unique), peak 40, maximum 100 and 128 kbps.
        web.put("http://radio.example.org:8000/7.html", "text/html", body);
    }

    @Test
    public void listsItsTracksExpandedThenSaved() throws Exception {
        assertEquals(screen.getTitle().toString(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // The string array at index 1 of getTrackArrays holds the titles of the asset tracks.
        String[] titles = screen.getResources().getStringArray(((AudioListActivity) screen).getTrackArrays()[1]);
        assertEquals(Arrays.asList(titles[0], titles[1], "Night Radio", "Last Ferry"),
                Arrays.asList(item(0).title, item(1).title, item(2).title, item(3).title));
        assertTrue(item(2).type.isLiveStream());
        // The web host is closed before the screen reopens, so "Last Ferry" can only come from the
        // expanded playlist the screen kept, not from fetching it again.
        controller.pause().stop().destroy();
        web.close();
        open();
        assertEquals("Last Ferry", item(3).title);
    }

    @Test
    public void playsATappedTrackAndALiveStreamOnceItsInfoArrives() throws Exception {
        row(0).performClick();
        host.runUntil(() -> host.service(AudioService.class).isPlaying());
        assertEquals(item(0).title, host.service(AudioService.class).getCurrentItem().title);
        // The status page is served before the station is tapped, so its song title is there to
        // become the action bar subtitle.
        statusPage("12,1,40,100,9,128,Night Shift - Blue Lines");
        row(2).performClick();
        host.runUntil(() -> "Night Radio".equals(host.service(AudioService.class).getCurrentItem().title));
        assertEquals("Night Shift - Blue Lines", ((AppCompatActivity) screen).getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void showsALiveStreamsInfo() throws Exception {
        // The page is wrapped in HTML here and still gets parsed into the same fields.
        statusPage("<html><body>12,1,40,100,9,128,Night Shift - Blue Lines</body></html>");
        trackInfo(2);
        // A ProgressDialog is shown while the station's info is fetched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Dialog info = host.infoDialog();
        assertTrue(field(info, R.id.title_text).contains("Night Shift - Blue Lines"));
        assertEquals("Online" + NL + "12 listeners (9 unique)" + NL + "Peak: 40 listeners" + NL + "Maximum: 100 listeners" + NL + "128 kbps",
                field(info, R.id.shoutcast_text));
    }

    @Test
    public void showsATracksTags() throws Exception {
        trackInfo(0);
        Dialog info = host.infoDialog();
        assertEquals(host.tags.get(folder + "/" + item(0).url).get(MediaMetadataRetriever.METADATA_KEY_ARTIST), field(info, R.id.artist_text));
        assertEquals(host.tags.get(folder + "/" + item(0).url).get(MediaMetadataRetriever.METADATA_KEY_ALBUM), field(info, R.id.album_text));
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void infoDialogAndItsScrollComeBackAfterRecreation() throws Exception {
        trackInfo(0);
        Dialog info = host.infoDialog();
        host.run();
        List<String> shown = fields(info);
        ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 7);
        int scrolled = scroll.getScrollY();
        controller.recreate();
        screen = controller.get();
        host.runUntil(() -> list().getAdapter().getItemCount() == 4);
        // Android shows the screen's managed dialogs again; Robolectric leaves that to the host.
        screen.showDialog(2);
        host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(info, again);
        assertTrue(scrolled > 0);
        // Index 1 of the fields list is the artist field, so this confirms the fields captured
        // before recreation were filled in.
        assertEquals(host.tags.get(folder + "/" + item(0).url).get(MediaMetadataRetriever.METADATA_KEY_ARTIST), shown.get(1));
        assertEquals(shown, fields(again));
        assertEquals(scrolled, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    private static List<String> fields(Dialog dialog) {
        return Arrays.asList(field(dialog, R.id.title_text), field(dialog, R.id.artist_text), field(dialog, R.id.album_text),
                field(dialog, R.id.year_text), field(dialog, R.id.shoutcast_text), field(dialog, R.id.description_text));
    }

    @Test
    public void aStationWithoutAStatusPageGetsTheFallbackNextTime() throws Exception {
        // The first lookup finds no status page. The second lookup still shows empty fields after
        // the page has been added, so the result of that first lookup is what the screen uses for
        // this station.
        trackInfo(2);
        host.infoDialog().dismiss();
        statusPage("12,1,40,100,9,128,Later");
        trackInfo(2);
        Dialog info = host.infoDialog();
        assertEquals("", field(info, R.id.shoutcast_text));
        assertEquals("", field(info, R.id.artist_text));
    }

    @Test
    public void aTrackThatCannotBeReadSaysSo() throws Exception {
        ((AudioListActivity) screen).playlist.getItem(1).url = "removed.mp3";
        trackInfo(1);
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The failure shows a toast, and no support AlertDialog (the info dialog) is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }
}
