/*
 * Runnable that ends a failed track-info request: it removes dialog 3 and shows a long toast
 * instead of opening the track-info dialog.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372675ErrorTask implements Runnable {
   final Audio372675 activity;

   Audio372675ErrorTask(Audio372675 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed without opening dialog 2.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
