/*
 * Runnable that closes the track-info progress dialog on Audio372628 and shows a long toast saying
 * the track info could not be obtained.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372628ErrorTask implements Runnable {
	/*
	 * Private properties
	 */
	private final Audio372628 outer;

	/*
	 * Constructor
	 */
	Audio372628ErrorTask(Audio372628 outer) {
		this.outer = outer;
	}

	/*
	 * Public methods
	 */
	@Override
	public final void run() {
		outer.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
