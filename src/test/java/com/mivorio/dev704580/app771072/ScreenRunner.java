/*
 * Opens one screen named by the screen system property, waits for its list, and prints its title
 * and every row's title and description. Before the screen starts, a WebHost serves an M3U for
 * each playlist entry of the screen's data, because the screen's manager expands those while the
 * list is built. With the play property it taps that row, waits a second and prints the player's
 * state and what the screen's player controls show. It prints rather than asserts, and closes the
 * web host at the end.
 */
package com.mivorio.dev704580.app771072;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts one screen as Android would and prints what it shows:
 * mvn -q test -Dtest=ScreenRunner -Dscreen=Audio372671 [-Dplay=N]
 * With -Dplay=N row N (counting from 0) is tapped and the player's state is printed after a second.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRunner {

    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen", "Audio372671");
        Host host = new Host();
        // A list that names a remote playlist is fetched over the network: a host on loopback
        // serves it as an M3U of a station and a file.
        WebHost web = new WebHost();
        Resources res = host.app.getResources();
        // files and types are parallel arrays; entry i is a remote playlist when types[i] is
        // "playlist", and files[i] is then the address to serve.
        String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", host.app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(screen + "_track_types", "array", host.app.getPackageName()));
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                web.put(files[i], "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Night Radio\nhttp://radio.example.org:8000/" + screen
                        + "\n#EXTINF:240,Last Ferry\nhttp://audio.example.org/" + screen + "/last_ferry.mp3\n");
            }
        }
        Class<? extends Activity> type = Class.forName(Host.P + screen).asSubclass(Activity.class);
        // setup takes the screen through create, start, resume and making it visible, as a launch
        // would.
        Activity activity = Robolectric.buildActivity(type, new Intent()).setup().get();
        host.runFor(Duration.ofMillis(500));
        // The screen's playlist manager builds an expandable list on its own thread.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter can exist before the manager's rows reach it, so wait for at least one row.
        host.runUntil(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() > 0));
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            // Creates and binds a holder for each position directly, so rows outside the visible
            // area are printed too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("  " + i + ". " + text(holder.itemView, R.id.row_title) + " - " + text(holder.itemView, R.id.row_description));
        }
        String play = System.getProperty("play");
        if (play != null) {
            // findViewHolderForAdapterPosition returns null for a row not laid out, so the play
            // property must name a row on screen.
            list.findViewHolderForAdapterPosition(Integer.parseInt(play)).itemView.performClick();
            host.runFor(Duration.ofSeconds(1));
            AudioService player = host.service(AudioService.class);
            System.out.println("Player: " + player.getState() + " " + ((player.getCurrentItem() != null) ? player.getCurrentItem().title : ""));
            // Screens with player controls show what the player does.
            if (activity.findViewById(R.id.pause) != null) {
                System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
                System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                        + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
                System.out.println("Pause button shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
            }
        }
        web.close();
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // A view the layout lacks prints as an empty string.
        return (view != null) ? String.valueOf(view.getText()) : "";
    }
}
