/*
 * Binds one AudioItem to a Radio93661 for a MetadataTask. showTrackInfo receives the result
 * together with that item, and failing addresses for some codes land in lastBadHtml.
 */
package com.mivorio.dev295341.app348891;

/**
 * Forwards download results to the activity and keeps the address of failed downloads.
 */
final class Radio93661_TrackDownloadListener implements MetadataTask.DownloadListener {
	final Radio93661 radio;
	final AudioItem item;
	Radio93661_TrackDownloadListener(Radio93661 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		switch(errorCode) {
		// Only codes -3 and -1 keep the failed address; all other codes are ignored.
		case -3:
		// Case -3 falls through to -1, so both codes make the same assignment.
		case -1:
			radio.lastBadHtml = uri;
		}
	}
}
