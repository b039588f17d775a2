package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372683ErrorTask implements Runnable
{

    final Audio372683 activity;

    Audio372683ErrorTask(Audio372683 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
