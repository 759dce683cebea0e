package com.mivorio.dev295341.app348891;

import android.widget.Toast;

final class Radio93674$18
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	Radio93674$18(Radio93674 radio93674)
	{
		radio = radio93674;
	}

	final Radio93674 radio;
}
