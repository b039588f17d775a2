/*
 * Closes the owner's getting-track-info dialog, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	/**
	 * The owner is the activity whose dialog gets removed, and it is also the context for the
	 * toast.
	 */
	final Audio372679 owner;

	TrackInfoErrorToast(Audio372679 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
