package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio372671Test {

    @Test
    public void opensWithItsTitleAndTracks() {
        Host host = new Host();
        Audio372671 screen = Robolectric.buildActivity(Audio372671.class).setup().get();
        host.run();
        assertEquals("Quiet Hours", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = { "Morning Bells", "Harbour Wind", "Evening Rain" };
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
    }
}
