/*
 * Forwards MetadataTask download results for one AudioItem to its Radio93627 owner: info goes to
 * showTrackInfo, error codes -3 and -1 record the URI in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev295341.app348891;

final class TrackDownloadListener implements MetadataTask.DownloadListener {
	final Radio93627 owner;
	final AudioItem item;

	TrackDownloadListener(Radio93627 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onInfoReceived(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		switch(code) {
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			break;
		default:
		}
	}
}
