/*
 * Checks that destroying the Audio372671 screen detaches its RecyclerView's adapter, which it has
 * while the screen is shown. Host is built first so that the services the screen binds to are set
 * up and the static state from other tests is cleared.
 */
package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void theScreensListDropsItsAdapterWhenTheScreenIsDestroyed() {
        Host host = new Host();
        ActivityController<Audio372671> controller = Robolectric.buildActivity(Audio372671.class).setup();
        host.run();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
