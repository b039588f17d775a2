package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372633ErrorTask implements Runnable {
  final Audio372633 audio;

  Audio372633ErrorTask(Audio372633 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; this runs after dialog 3 is dismissed.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
