/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372676ToastRunnable implements Runnable
{
	final Audio372676 audio;
	
	Audio372676ToastRunnable(Audio372676 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
