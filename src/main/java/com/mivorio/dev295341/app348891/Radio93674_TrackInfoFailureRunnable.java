/*
 * Fallback for Radio93674 when metadata is unavailable. It removes dialog 3, fills the track
 * fields from the item, opens dialog 2 and logs an error-labelled event.
 */
package com.mivorio.dev295341.app348891;

final class Radio93674_TrackInfoFailureRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Only the title and description are known, so the other fields are blank.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Set before showDialog(2), so the flag is already true when that dialog is requested.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)", null);
	}

	Radio93674_TrackInfoFailureRunnable(Radio93674 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio93674 radio;
	final AudioItem item;
}
