package com.mivorio.dev295341.app348891;

final class Radio93626$16 implements MetadataCallback {

    final AudioItem item;
    final Radio93626 owner;

    Radio93626$16(Radio93626 paramRadio, AudioItem paramAudioItem) {
        this.owner = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadata(Metadata paramMetadata) {
        this.owner.removeDialog(3);
        Radio93626.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (paramMetadata != null) {
            this.owner.trackInfoArtist = paramMetadata.artist;
            this.owner.trackInfoAlbum = paramMetadata.album;
            this.owner.trackInfoYear = paramMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio93626.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio93626.access$5400(this.owner);
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
