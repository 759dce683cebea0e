/*
 * Fills the owner's track-info fields from loaded metadata, swaps the progress dialog for the
 * track-info dialog, and logs an analytics event.
 */
package com.mivorio.dev295341.app348891;

final class TrackMetadataCallback implements MetadataListener {
	final Radio93627 owner;
	final AudioItem item;

	TrackMetadataCallback(Radio93627 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		owner.removeDialog(Radio93627.DIALOG_GET_TRACK_INFO);
		owner.trackTitle = item.title;
		// A null Metadata still shows the dialog, with artist, album and year left blank; title
		// and description always come from the AudioItem.
		if(metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		}else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Radio93627.DIALOG_TRACK_INFO);
                AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "MediaMetadata", null);
	}
}
