/*
 * Runnable run when getting track info fails: it removes the progress dialog and shows a long
 * toast with the failure message.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372674ErrorTask implements Runnable {
	/**
	 * Activity whose dialog is removed and which is the toast's context.
	 */
	final Audio372674 activity;

	Audio372674ErrorTask(Audio372674 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 without opening dialog 2.
		activity.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
