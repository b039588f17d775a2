/*
 * Runnable for a failed track-info request on Audio372692: it removes dialog 3 and shows a long
 * toast, setting no track fields.
 */
package com.mivorio.dev704580.app771072;

import android.widget.Toast;

final class Audio372692ErrorTask implements Runnable
{
	Audio372692ErrorTask(final Audio372692 outer)
	{
		this.outer = outer;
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
