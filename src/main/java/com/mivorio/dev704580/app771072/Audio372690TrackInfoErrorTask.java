/*
 * Runnable for a failed track-info request on Audio372690: it closes the getting-track-info
 * dialog, then shows a long toast.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372690TrackInfoErrorTask
    implements Runnable
{

    Audio372690TrackInfoErrorTask(Audio372690 owner) {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio372690 owner;
}
