/*
 * Runnable run when track info for Audio372685 cannot be got: it ends the progress dialog and
 * reports the failure in a long toast, leaving the track info fields untouched.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372685ErrorTask implements Runnable {
	final Audio372685 activity;

	Audio372685ErrorTask(Audio372685 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes the progress dialog, as the success paths do, before reporting the failure.
		this.activity.removeDialog(Audio372685.DIALOG_PROGRESS_ID);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
