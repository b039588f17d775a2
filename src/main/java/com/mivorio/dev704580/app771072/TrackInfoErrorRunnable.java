/*
 * Closes the track-info progress dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio372671 owner;

    TrackInfoErrorRunnable(Audio372671 owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(Audio372671.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
