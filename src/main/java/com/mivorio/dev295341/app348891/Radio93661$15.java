package com.mivorio.dev295341.app348891;

/**
 * Forwards download results to the activity and keeps the HTML of failed downloads.
 */
final class Radio93661$15 implements TrackListener.DownloadListener2 {
	final Radio93661 radio;
	final AudioItem item;
	Radio93661$15(Radio93661 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		Radio93661.access$3100(radio, item, result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode) {
		switch(errorCode) {
		// Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}
	}
}
