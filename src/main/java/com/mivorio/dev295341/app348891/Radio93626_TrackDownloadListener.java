/*
 * Passes a MetadataTask's outcome for one AudioItem back to Radio93626. Results go to
 * showTrackInfo, and codes -3 and -1 record the failing address in lastBadHtml.
 */
package com.mivorio.dev295341.app348891;

/**
 * Hands download results for the captured item to the owner.
 */
final class Radio93626_TrackDownloadListener implements MetadataTask.DownloadListener {

    /**
     * Fixed at construction, so results are tied to the queried track.
     */
    final AudioItem item;
    final Radio93626 owner;

    Radio93626_TrackDownloadListener(Radio93626 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Other error codes leave lastBadHtml as it was.
        if ((code == -3) || (code == -1)) {
            this.owner.lastBadHtml = uri;
        }
    }
}
