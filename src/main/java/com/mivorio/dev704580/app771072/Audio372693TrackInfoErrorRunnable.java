/*
 * Runnable run when a track-info request on Audio372693 fails; the track fields and
 * showingTrackInfo stay as they were.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Audio372693TrackInfoErrorRunnable implements Runnable {
    final Audio372693         				owner;

    Audio372693TrackInfoErrorRunnable(Audio372693 owner) {
        this.owner              = owner;
    }

	@Override
	public final void run() {
        owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
