/*
 * Completes a Radio93661 track-info fetch. The progress dialog is removed and the pending task and
 * item are cleared before the fields are filled, and analytics records the MediaMetadata path
 * after the dialog is requested.
 */
package com.mivorio.dev295341.app348891;

/**
 * Fills the track info fields from loaded metadata and then shows dialog 2.
 */
final class Radio93661_TrackMetadataCallback implements MetadataListener {
	final Radio93661 radio;
	final AudioItem item;
	
	Radio93661_TrackMetadataCallback(Radio93661 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		radio.removeDialog(Radio93661.PROGRESS_DIALOG);
		// Once cleared, neither reference points at this finished request.
		radio.pendingFetchTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked so values from a previous track are
		// not shown.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always blank here, whatever the metadata holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position goes back to 0 for the new track's text.
		radio.trackInfoScrollY = 0;
		// Set before showDialog so the flag is already true when the dialog appears.
		radio.showingTrackInfo = true;
		radio.showDialog(Radio93661.TRACK_INFO_DIALOG);
		AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "MediaMetadata", null);
	}
}
