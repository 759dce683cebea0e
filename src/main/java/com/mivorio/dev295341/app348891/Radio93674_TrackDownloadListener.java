/*
 * Connects a MetadataTask download to one AudioItem on Radio93674; the fields are declared after
 * the methods but are set in the constructor.
 */
package com.mivorio.dev295341.app348891;

final class Radio93674_TrackDownloadListener
	implements MetadataTask.DownloadListener
{

	@Override
	public final void onInfoReceived(DownloadResult result)
	{
		// Shows the downloaded info for the item that was queried.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only for codes -3 and -1, the address is kept in lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1)
			radio.lastBadHtml = uri;
	}

	Radio93674_TrackDownloadListener(Radio93674 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	/**
	 * Captured at construction, so results always name the track that was queried.
	 */
	final Radio93674 radio;
	final AudioItem item;
}
