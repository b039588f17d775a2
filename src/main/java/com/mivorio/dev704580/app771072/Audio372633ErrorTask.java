/*
 * Runnable that ends a failed track-info request by closing the progress dialog and showing a long
 * toast, without opening the track-info dialog.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372633ErrorTask implements Runnable {
  /**
   * The activity whose dialog is removed and that serves as the toast's context.
   */
  final Audio372633 audio;

  Audio372633ErrorTask(Audio372633 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(AudioListActivity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
