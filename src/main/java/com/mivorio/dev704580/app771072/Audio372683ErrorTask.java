package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372683$19 implements Runnable
{

    final Audio372683 this$0;

    Audio372683$19(Audio372683 audio372683)
    {
        this.this$0 = audio372683;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
