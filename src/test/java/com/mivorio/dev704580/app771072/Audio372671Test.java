package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Audio372671 run as a user runs it: through the screen, the real AudioService and
 * Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio372671Test {
    private Host host;
    private ActivityController<Audio372671> controller;
    private Audio372671 screen;

    @Before
    public void open() {
        host = new Host();
        open(new Intent());
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio372671.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        list().scrollToPosition(position);
        host.run();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Quiet Hours", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = { "Morning Bells", "Harbour Wind", "Evening Rain", "Quiet Hours Radio", "Night Train" };
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysIt() {
        row(1).performClick();
        host.runFor(Duration.ofMillis(1200));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Harbour Wind", player().getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Harbour Wind", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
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
        assertEquals("Harbour Wind", player().getCurrentItem().title);
        click(R.id.prev);
        host.runFor(Duration.ofMillis(200));
        assertEquals("Morning Bells", player().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertTrue(player().getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleModesAreShownKeptAndFollowed() {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        row(0).performClick();
        host.runFor(Duration.ofMillis(3500));
        assertEquals("Morning Bells", player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        menu(R.id.repeat_mode_all);
        row(4).performClick();
        host.runFor(Duration.ofMillis(3500));
        assertEquals("Morning Bells", player().getCurrentItem().title);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.repeat_mode_off);
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        host = new Host();
        open(new Intent());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.repeat_mode_off);
        row(4).performClick();
        host.runFor(Duration.ofMillis(3500));
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void sharesWhatIsPlaying() {
        row(2).performClick();
        host.runFor(Duration.ofMillis(300));
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Rain", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackOrSaysThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing from this list", ShadowToast.getTextOfLatestToast());
        row(4).performClick();
        host.runFor(Duration.ofMillis(300));
        list().scrollToPosition(0);
        host.run();
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition() >= 4);
    }

    @Test
    public void autoPlayTrackStartsOnceAndStateSurvivesRecreation() {
        controller.pause().stop().destroy();
        open(new Intent().putExtra("AutoPlayTrack", 2));
        host.runFor(Duration.ofMillis(300));
        assertEquals("Evening Rain", player().getCurrentItem().title);
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        host.runFor(Duration.ofMillis(300));
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals("Evening Rain", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
