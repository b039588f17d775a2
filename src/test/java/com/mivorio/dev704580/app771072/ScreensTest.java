/*
 * Opens each listed screen in Robolectric and acts on it as a user would: row taps, long-press
 * context menus, toolbar menu items and player buttons. open serves each playlist entry as an M3U
 * and the fifth row's file as FILE_SIZE bytes from a WebHost, counts the manager's PLAYLIST_SAVED
 * broadcasts, and starts the screen. The helpers pump the host after every action so services, the
 * manager's thread and the web host can answer before a check. Tests that rebuild the screen must
 * reassign screen and wait with listed, because list and item always read from the current screen.
 */
package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev704580.app771072.Host.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Each screen's jobs run as a user runs them: through the screen, the real AudioService,
 * AudioCacheService and FileDownloader, the screen's playlist manager, and Robolectric's
 * MediaPlayer. The first three rows of every screen are asset tracks, the fourth a live stream and
 * the fifth a remote file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Info dialog texts join their lines with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Row 4's file is served as this many zero bytes; the download tests check the kept file has
     * exactly this length.
     */
    private static final int FILE_SIZE = 3000000;

    /**
     * Runs the whole class once per screen, given its name, its asset folder and the file its
     * manager saves to; {0} names each run after the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "Audio372671", "Audio372671/playlist_3", "Audio372671_playlist.json" },
            { "Audio372680", "Audio372680/playlist_8", "Audio372680_playlist.json" },
            { "Audio372685", "Audio372685/playlist_10", "Audio372685_playlist.json" },
            { "Audio372692", "Audio372692/playlist_13", "Audio372692_playlist.json" },
            { "Audio372675", "Audio372675/playlist_5", "Audio372675_playlist.json" },
            { "Audio372683", "Audio372683/playlist_9", "Audio372683_playlist.json" },
        });
    }

    private final String name;
    private final String folder;
    private final String playlistFile;
    /**
     * Replaced in the repeat test, so helpers read this field each time rather than keeping a
     * reference.
     */
    private Host host;
    private WebHost web;
    /**
     * Drives the screen's lifecycle; screen must be taken from it again after every recreate.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /** Whether the screen's list names a remote playlist, and how often its manager saved it. */
    private boolean expandable;
    /**
     * Raised by the receiver registered in open, so it counts only this screen's manager's saves.
     */
    private int saves;

    public ScreensTest(String name, String folder, String playlistFile) {
        this.name = name;
        this.folder = folder;
        this.playlistFile = playlistFile;
    }

    @Before
    public void open() throws Exception {
        host = new Host();
        web = new WebHost();
        // Playlist entries of the screen's data are served as M3U lists of a station and a file.
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(array("files"));
        String[] types = res.getStringArray(array("types"));
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                // Set once any entry is a playlist; aTrackThatCannotBeReadSaysSo then waits for
                // the expand's save.
                expandable = true;
                // Two entries, Night Radio then Last Ferry; opensWithItsTitleAndTracks expects
                // these two titles in place of the playlist row.
                web.put(files[i], "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Night Radio\nhttp://radio.example.org:8000/" + name
                        + "\n#EXTINF:240,Last Ferry\nhttp://audio.example.org/" + name + "/last_ferry.mp3\n");
            }
        }
        // Under this screen's manager prefix; CATEGORY_DEFAULT is added so broadcasts carrying it
        // still match.
        IntentFilter saved = new IntentFilter(Host.P + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves++;
            }
        }, saved);
        // An intent without extras, so nothing plays on its own.
        open(new Intent());
    }

    @After
    public void close() {
        web.close();
    }

    private int array(String kind) {
        // Resource names follow name_track_kind, as in Audio372671_track_files.
        return host.app.getResources().getIdentifier(name + "_track_" + kind, "array", host.app.getPackageName());
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(Host.P + name).asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        // Row 4's URL is known only once the list exists, so its file is served after listed
        // returns.
        listed();
        web.put(item(4).url, "audio/mpeg", new byte[FILE_SIZE]);
    }

    /** Waits for the list: an expandable one comes from the screen's manager. */
    private void listed() throws Exception {
        // An expandable screen has fewer rows until the manager's expanded list arrives, so
        // waiting for at least five rows means the list is complete.
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() >= 5);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private View row(int position) {
        // Scrolling and then running the host lets the layout place the row;
        // findViewHolderForAdapterPosition is null for a row that is not laid out.
        list().scrollToPosition(position);
        host.run();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Every action is followed by host.run so the work it queued settles before the next
        // check.
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // The shadow clicks the options menu item by id, as a tap on the toolbar menu would.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Long-presses the row; answers the context menu's entries, picking the one given if any. */
    private List<String> contextMenu(int position, String pick) {
        View row = row(position);
        row.performLongClick();
        host.run();
        // The menu's title must be the row's track title, which shows the menu belongs to that
        // row.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(item(position).title, shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        // Collects entry labels in display order; tests compare these lists exactly.
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        if (pick != null) {
            assertTrue(titles + " has no " + pick, titles.contains(pick));
            // Clicks the entry by its position in the list view.
            shadowOf(menu.getListView()).performItemClick(titles.indexOf(pick));
        } else {
            // Dismissed when the test only reads the entries.
            menu.dismiss();
        }
        host.run();
        return titles;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        Resources res = host.app.getResources();
        // The toolbar title comes from the string resource named name_activity_title.
        assertEquals(res.getString(res.getIdentifier(name + "_activity_title", "string", host.app.getPackageName())),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> expected = new ArrayList<>();
        String[] titles = res.getStringArray(array("titles"));
        String[] types = res.getStringArray(array("types"));
        // For titles [A, B, C, List] with types [asset, asset, asset, playlist] the expected rows
        // are [A, B, C, Night Radio, Last Ferry].
        for (int i = 0; i < titles.length; i++) {
            if ("playlist".equals(types[i])) {
                expected.addAll(Arrays.asList("Night Radio", "Last Ferry"));
            } else {
                expected.add(titles[i]);
            }
        }
        assertEquals(expected.size(), list().getAdapter().getItemCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // The row kinds this class relies on: three assets, then a live stream, then a file that
        // can be downloaded.
        assertTrue(item(0).isAsset() && item(1).isAsset() && item(2).isAsset());
        assertTrue(item(3).type.isLiveStream());
        assertTrue(item(4).isDownloadable());
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(1).performClick();
        // After 1200 ms the position is past one second, so the time shows 0:01 and the seek bar
        // is at 1000 or more.
        host.runFor(Duration.ofMillis(1200));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(item(1).title, player().getCurrentItem().title);
        // While playing, the play button is hidden and pause is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(item(1).title, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the track length the shadow player reports.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void aFileThatFailsWhilePlayingIsRetriedOnceThenStops() {
        // Built from row 4's URL so it can be compared with the data sources the shadow player is
        // given.
        DataSource failing = DataSource.toDataSource(item(4).url);
        // Every source gets a TRACK_MILLIS length; only row 4's file schedules an unknown media
        // error 400 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            if (failing.equals(source)) {
                info.scheduleErrorAtOffset(400, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        row(4).performClick();
        // 4000 ms allow the first attempt to fail at 400 ms, a single retry to fail the same way,
        // and the player to settle Stopped.
        host.runFor(Duration.ofMillis(4000));
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        // On failure the track title view shows the message in place of the title.
        assertEquals("Unable to play " + item(4).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playerControlsAndSeekBar() {
        row(0).performClick();
        host.runFor(Duration.ofMillis(500));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        click(R.id.next);
        host.runFor(Duration.ofMillis(200));
        assertEquals(item(1).title, player().getCurrentItem().title);
        click(R.id.prev);
        host.runFor(Duration.ofMillis(200));
        assertEquals(item(0).title, player().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user's drag would, with fromUser true, at 2000 ms; the position
        // follows and the time shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertTrue(player().getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        // Stop is a menu item, not a button on the screen.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleModesAreShownKeptAndFollowed() throws Exception {
        // One click on the indicator sets repeat one; the toast and the icon confirm it.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        row(0).performClick();
        // 3500 ms later row 0 is still current and playing, so repeat one replays the track
        // instead of moving on.
        host.runFor(Duration.ofMillis(3500));
        assertEquals(item(0).title, player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        menu(R.id.repeat_mode_all);
        // Row 0's title is read before shuffle can change anything.
        String first = item(0).title;
        row(4).performClick();
        host.runFor(Duration.ofMillis(3500));
        // With repeat all, the last row's end wraps back to the first track.
        assertEquals(first, player().getCurrentItem().title);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // The screen is destroyed and reopened under a new Host; both modes must come back
        // unchanged.
        controller.pause().stop().destroy();
        host = new Host();
        open(new Intent());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        row(4).performClick();
        host.runFor(Duration.ofMillis(3500));
        // With both modes off, the last row's end stops playback instead of wrapping.
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void afterShuffleEachRowShowsTheTrackATapOnItPlays() {
        row(0).performClick();
        host.runFor(Duration.ofMillis(300));
        // Shuffle is turned on while a track plays, so the list is reordered mid-play.
        click(R.id.indicator_shuffle);
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            String shown = ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
            row(i).performClick();
            host.run();
            // Under shuffle, the title each row shows must be the track a tap on it plays.
            assertEquals(shown, player().getCurrentItem().title);
        }
    }

    @Test
    public void sharesWhatIsPlaying() {
        row(2).performClick();
        host.runFor(Duration.ofMillis(300));
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + item(2).title, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackOrSaysThereIsNone() {
        menu(R.id.goto_current_track);
        // With nothing playing the menu item only shows this toast.
        assertEquals("No track is playing from this list", ShadowToast.getTextOfLatestToast());
        row(4).performClick();
        host.runFor(Duration.ofMillis(300));
        // Row 4 plays while the list is scrolled to the top, so only the menu item can bring row 4
        // into view.
        list().scrollToPosition(0);
        host.run();
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(0, ShadowToast.shownToastCount());
        // No toast, and the last visible row reaches row 4.
        assertTrue(((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition() >= 4);
    }

    @Test
    public void autoPlayTrackStartsOnceAndStateSurvivesRecreation() throws Exception {
        controller.pause().stop().destroy();
        // The extra asks the new screen to start row 2 by itself.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        host.runFor(Duration.ofMillis(300));
        assertEquals(item(2).title, player().getCurrentItem().title);
        click(R.id.pause);
        // Paused before the recreate; state, title and play button must all come back after it.
        controller.recreate();
        screen = controller.get();
        listed();
        host.runFor(Duration.ofMillis(300));
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(item(2).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void liveStreamInfoComesFromTheStationsStatusPage() throws Exception {
        // The status page is on the stream's own host: resolving an absolute path against the
        // stream URL keeps its scheme, host and port and swaps the path. As the asserts show, the
        // comma fields become 12 listeners, 9 unique, a peak of 40, a maximum of 100, 128 kbps
        // and, last, the song.
        web.put(new URL(new URL(item(3).url), "/7.html").toString(), "text/html", "<html><body>12,1,40,100,9,128,Night Shift - Blue Lines</body></html>");
        contextMenu(3, "Track info");
        // A progress dialog is shown while the page is fetched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Dialog info = host.infoDialog();
        assertEquals(item(3).title + NL + NL + "Night Shift - Blue Lines", field(info, R.id.title_text));
        assertEquals("Online" + NL + "12 listeners (9 unique)" + NL + "Peak: 40 listeners" + NL + "Maximum: 100 listeners" + NL + "128 kbps",
                field(info, R.id.shoutcast_text));
        assertEquals(item(3).description, field(info, R.id.description_text));
    }

    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
        contextMenu(3, "Track info");
        Dialog first = host.infoDialog();
        assertEquals(item(3).title, field(first, R.id.title_text));
        // With no page served, the dialog shows the title alone and an empty status.
        assertEquals("", field(first, R.id.shoutcast_text));
        first.dismiss();
        // The page is served only now; the second query still shows the title alone, so the
        // station is not asked again.
        web.put(new URL(new URL(item(3).url), "/7.html").toString(), "text/html", "12,1,40,100,9,128,Later");
        contextMenu(3, "Track info");
        assertEquals(item(3).title, field(host.infoDialog(), R.id.title_text));
    }

    @Test
    public void assetInfoComesFromTheFilesTags() throws Exception {
        contextMenu(0, "Track info");
        Dialog info = host.infoDialog();
        // host.tags is keyed by the asset folder plus the track's file name.
        java.util.Map<Integer, String> tags = host.tags.get(folder + "/" + item(0).url);
        assertEquals(item(0).title, field(info, R.id.title_text));
        assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST), field(info, R.id.artist_text));
        assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ALBUM), field(info, R.id.album_text));
        assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_YEAR), field(info, R.id.year_text));
        assertEquals(item(0).description, field(info, R.id.description_text));
    }

    @Test
    public void urlTrackInfoComesFromItsTags() throws Exception {
        // Robolectric matches added metadata by DataSource; this one is the URL with an empty
        // header map and has to equal the one the info lookup gives the retriever.
        DataSource file = DataSource.toDataSource(item(4).url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Salt and Cedar");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coastlines");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        contextMenu(4, "Track info");
        Dialog info = host.infoDialog();
        assertEquals("Salt and Cedar", field(info, R.id.artist_text));
        assertEquals("Coastlines", field(info, R.id.album_text));
        assertEquals("2018", field(info, R.id.year_text));
    }

    @Test
    public void aTrackThatCannotBeReadSaysSo() throws Exception {
        // An expandable screen's manager is done saving the list it expanded before the test
        // writes its own.
        host.runUntil(() -> !expandable || (saves > 0));
        // The saved list's id is the screen's class name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen.getClass().getName(), "Saved");
        builder.folder = folder;
        // One asset track, removed.mp3, that the folder lacks, saved under the file the manager
        // loads from.
        new Playlist.PlaylistLoader(builder.addTracks(new String[] { "removed.mp3" }, new String[] { "Removed" }, new String[] { "" }, new String[] { "asset" }).build())
                .save(screen, playlistFile);
        // A LOAD as the screen's manager receives it; even with a max age of 0 the list must load,
        // since the next wait expects its single row.
        Intent load = new Intent(Host.P + name + ".PlaylistManager.action.LOAD", null, screen, Class.forName(Host.P + name + "_PlaylistManager"));
        load.putExtra(Host.P + "PlaylistManager.extra.FILENAME", playlistFile);
        load.putExtra(Host.P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        screen.startService(load);
        host.runUntil(() -> list().getAdapter().getItemCount() == 1);
        contextMenu(0, "Track info");
        // The failure shows as this toast.
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // No support-library AlertDialog, the kind an info dialog would be, came up.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void infoDialogAndItsScrollComeBackAfterRecreation() throws Exception {
        contextMenu(1, "Track info");
        Dialog info = host.infoDialog();
        host.run();
        ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
        // scrolled keeps the offset the view actually took, checked to be above zero.
        scroll.scrollTo(0, 7);
        int scrolled = scroll.getScrollY();
        controller.recreate();
        screen = controller.get();
        listed();
        // Android shows the screen's managed dialogs again; Robolectric leaves that to the host.
        screen.showDialog(2);
        host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog object that still shows the same track and the same scroll offset.
        assertNotSame(info, again);
        assertTrue(scrolled > 0);
        assertTrue(again.isShowing());
        assertEquals(item(1).title, field(again, R.id.title_text));
        assertEquals(item(1).description, field(again, R.id.description_text));
        assertEquals(scrolled, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void sharesTheTrack() {
        contextMenu(4, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a row adds the track's URL after its title.
        assertEquals("Listening to " + item(4).title + " " + item(4).url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayKeepsTheFilePlaysItAndDeleteRemovesIt() throws Exception {
        // The entries for a remote file that is not kept.
        assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Stream"), contextMenu(4, null));
        contextMenu(4, "Download and play");
        // The download runs with a foreground notification.
        assertNotNull(shadowOf(cache()).getLastForegroundNotification());
        host.runUntil(() -> player().isPlaying());
        assertEquals(item(4).title, player().getCurrentItem().title);
        // The kept copy plays rather than a stream.
        assertFalse(player().isStreaming());
        assertTrue(cache().has(item(4).url));
        File file = new File(cache().getPath(item(4).url));
        // The kept file holds the whole body the web host served.
        assertEquals(FILE_SIZE, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(item(4).url).state);

        // Once the file is kept and playing, the menu offers deleting it and controlling playback.
        assertEquals(Arrays.asList("Track info", "Share", "Delete download", "Pause", "Stop", "Restart"), contextMenu(4, null));
        contextMenu(4, "Delete download");
        // The file goes on a background thread; the cache forgets it once that has reported back.
        host.runUntil(() -> !cache().has(item(4).url));
        assertFalse(file.exists());
    }

    @Test
    public void contextMenuPlaysAKeptCopyAndPausesRestartsAndStopsIt() throws Exception {
        contextMenu(4, "Download");
        host.runUntil(() -> cache().has(item(4).url));
        // A kept file offers Play in place of the download entries.
        contextMenu(4, "Play");
        host.runUntil(() -> player().isPlaying());
        assertEquals(item(4).title, player().getCurrentItem().title);
        assertFalse(player().isStreaming());
        host.runFor(Duration.ofMillis(1200));
        contextMenu(4, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        // Paused after 1200 ms, so the position is past one second; Restart then takes it back to
        // zero.
        assertTrue(player().getCurrentPosition() >= 1000);
        contextMenu(4, "Restart");
        assertEquals(0, player().getCurrentPosition());
        contextMenu(4, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Slows the web host so the download is still running when it is cancelled.
        web.slow(100);
        contextMenu(4, "Download");
        host.runUntil(() -> cache().getItem(item(4).url).state == CacheItem.CacheState.DOWNLOADING);
        // The entries while a download runs.
        assertEquals(Arrays.asList("Track info", "Share", "Cancel download", "Stream"), contextMenu(4, null));
        contextMenu(4, "Cancel download");
        host.runUntil(() -> cache().getItem(item(4).url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().has(item(4).url));
        // After the cancel the cache service has left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedDownloadAndTheRunningOneCompletes() throws Exception {
        String running = "http://audio.example.org/" + name + "/first.mp3";
        web.put(running, "audio/mpeg", new byte[FILE_SIZE]);
        web.slow(100);
        // A first download holds the cache, so row 4's download has to wait QUEUED.
        cache().download(running);
        host.runUntil(() -> cache().getItem(running).state == CacheItem.CacheState.DOWNLOADING);
        contextMenu(4, "Download");
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(item(4).url).state);
        contextMenu(4, "Cancel download");
        host.runUntil(() -> cache().getItem(item(4).url).state == CacheItem.CacheState.CANCELLED);
        // Cancelling the queued one leaves the running one to finish, and the queued file is never
        // written.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(running).state);
        assertFalse(new File(cache().getPath(item(4).url)).exists());
    }

    @Test
    public void streamPlaysTheFileOverTheNetwork() throws Exception {
        contextMenu(4, "Stream");
        host.runUntil(() -> player().isPlaying());
        assertEquals(item(4).title, player().getCurrentItem().title);
        // Streamed, not played from a kept copy.
        assertTrue(player().isStreaming());
    }

    @Test
    public void aKeptFileThatIsGoneIsForgottenWhenTheScreenConnects() throws Exception {
        contextMenu(4, "Download");
        String url = item(4).url;
        host.runUntil(() -> cache().has(url));
        // Removes the kept file without telling the cache.
        assertTrue(new File(cache().getPath(url)).delete());
        controller.pause().stop().destroy();
        open(new Intent());
        // Reopening the screen makes the cache drop the entry whose file is gone, so the menu goes
        // back to the entries for a file that is not kept.
        host.runUntil(() -> !cache().has(url));
        assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Stream"), contextMenu(4, null));
    }
}
