package com.mivorio.dev295341.app348891;

/**
 * Hands download results for the captured item to the owner.
 */
final class Radio93626$15 implements MetadataTask.DownloadListener2 {

    final AudioItem item;
    final Radio93626 owner;

    Radio93626$15(Radio93626 paramRadio, AudioItem paramAudioItem) {
        this.owner = paramRadio;


        this.item = paramAudioItem;
    }

    @Override
    public final void onInfoReceived(DownloadResult paramDownloadResult) {
        this.owner.showTrackInfo(this.item, paramDownloadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Other error codes leave lastBadHtml as it was.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.owner.lastBadHtml = paramString;
        }
    }
}
