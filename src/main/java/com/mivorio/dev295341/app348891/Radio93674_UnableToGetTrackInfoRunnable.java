/*
 * Ends a failed Radio93674 fetch with a long toast only; no track field or showingTrackInfo is
 * changed.
 */
package com.mivorio.dev295341.app348891;

import android.widget.Toast;

final class Radio93674_UnableToGetTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio93674_UnableToGetTrackInfoRunnable(Radio93674 radio)
	{
		this.radio = radio;
	}

	final Radio93674 radio;
}
