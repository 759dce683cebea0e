/*
 * Shows the track-info dialog from the AudioItem alone when its metadata cannot be read. The
 * progress dialog is removed, title and description come from the item, the other fields are
 * cleared, and an analytics event records the error.
 */
package com.mivorio.dev295341.app348891;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio93627 owner;
	final AudioItem item;

	TrackInfoFailureRunnable(Radio93627 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Radio93627.DIALOG_GET_TRACK_INFO);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Radio93627.DIALOG_TRACK_INFO);
                AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)", null);
	}
}
