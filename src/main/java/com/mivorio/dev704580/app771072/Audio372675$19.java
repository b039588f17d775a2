package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372675$19 implements Runnable {
   final Audio372675 this$0;

   Audio372675$19(Audio372675 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
