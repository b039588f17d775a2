package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372692$19 implements Runnable
{
	Audio372692$19(final Audio372692 Audio372692)
	{
		this.outer = Audio372692;
	}

	@Override
	public final void run()
	{
		// Closes the same dialog as the success paths before showing the failure toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio372692 outer;
}
