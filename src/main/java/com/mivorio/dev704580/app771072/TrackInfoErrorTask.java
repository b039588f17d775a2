package com.mivorio.dev704580.app771072;

import android.widget.Toast;

/**
 * This removes the progress dialog and shows a long toast instead of the info panel.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio372680 audio;

    TrackInfoErrorTask(Audio372680 target) {
        audio = target;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio372680.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
