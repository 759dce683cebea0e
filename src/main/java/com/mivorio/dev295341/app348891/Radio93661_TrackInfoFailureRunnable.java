/*
 * Runs when metadata cannot be had. It closes the progress dialog, ends the pending fetch, fills
 * Radio93661's track fields from the item and opens the track-info dialog.
 */
package com.mivorio.dev295341.app348891;

/**
 * Fallback with no metadata: only the item's title and description are shown.
 */
final class Radio93661_TrackInfoFailureRunnable implements Runnable
{
	final Radio93661 radio;
	final AudioItem item;
	
	Radio93661_TrackInfoFailureRunnable(Radio93661 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio93661.PROGRESS_DIALOG);
		// Both pending references are dropped once the fetch has an outcome.
		radio.pendingFetchTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// Cleared so fields from an earlier track do not carry over.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset so the new text does not open at an earlier track's scroll offset.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio93661.TRACK_INFO_DIALOG);
		AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)", null);
	}
}
