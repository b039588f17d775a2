package com.mivorio.dev704580.app771072;

import android.widget.Toast;

/**
 * This removes dialog 3 and shows a long toast instead of the info panel.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio372680 audio;

    TrackInfoErrorTask(Audio372680 target) {
        audio = target;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
