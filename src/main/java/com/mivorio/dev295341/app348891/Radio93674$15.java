package com.mivorio.dev295341.app348891;

final class Radio93674$15
	implements MetadataTask.DownloadListener2
{

	@Override
	public final void onInfoReceived(DownloadResult result)
	{
		// Shows the downloaded info for the item that was queried.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only for codes -3 and -1, s is kept in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}

	Radio93674$15(Radio93674 radio93674, AudioItem audioitem)
	{
		radio = radio93674;
		item = audioitem;
	}

	final Radio93674 radio;
	final AudioItem item;
}
