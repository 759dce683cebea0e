/*
 * Receives loaded Metadata for one AudioItem and shows it in Radio63582's track-info dialog. The
 * progress dialog is removed, title and description come from the item, artist, album and year
 * come from the metadata, and an analytics event records the MediaMetadata path.
 */
package com.mivorio.dev295341.app348891;

final class Radio63582_TrackMetadataCallback implements MetadataListener {

    final AudioItem item;
    final Radio63582 owner;

    Radio63582_TrackMetadataCallback(Radio63582 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Metadata paramMetadata) {
        this.owner.removeDialog(Radio63582.DIALOG_PROGRESS);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks the three fields, so nothing from an earlier track remains.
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
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Radio63582.DIALOG_TRACK_INFO);
        AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "MediaMetadata", null);
    }
}
