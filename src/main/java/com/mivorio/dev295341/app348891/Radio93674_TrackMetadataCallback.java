/*
 * Fills Radio93674's track fields from loaded Metadata, taking title and description from the item
 * and artist, album and year from the metadata. It then opens dialog 2 and logs the MediaMetadata
 * path.
 */
package com.mivorio.dev295341.app348891;

final class Radio93674_TrackMetadataCallback
	implements MetadataListener
{

	@Override
	public final void onMetadataLoaded(Metadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else
		{
			// Null metadata sets empty strings, so no values from a previous track remain.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always empty in this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Set before showDialog(2), so it already holds when the dialog is requested.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "MediaMetadata", null);
	}

	Radio93674_TrackMetadataCallback(Radio93674 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio93674 radio;
	final AudioItem item;
}
