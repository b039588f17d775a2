/*
 * Runnable for the failure path of a track-info request on Audio372683: it closes the
 * getting-track-info dialog and shows a long toast instead of any track info.
 */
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
        activity.removeDialog(Audio372683.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
