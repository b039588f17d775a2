/*
 * Runnable for the failure of a track-info request on Audio372687: it closes the
 * getting-track-info dialog and shows a long toast.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372687ErrorTask implements Runnable {
	Audio372687ErrorTask(Audio372687 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Unlike the other paths, this sets no track info and does not show dialog 2.
		owner.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio372687 owner;
}
