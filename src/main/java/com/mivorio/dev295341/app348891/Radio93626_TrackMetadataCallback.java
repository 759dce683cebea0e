/*
 * Turns loaded Metadata into Radio93626's track fields. Dialog 3 is removed, artist, album and
 * year come from the metadata and title and description from the item, then dialog 2 opens and
 * analytics logs the MediaMetadata path.
 */
package com.mivorio.dev295341.app348891;

final class Radio93626_TrackMetadataCallback implements MetadataListener {

    final AudioItem item;
    final Radio93626 owner;

    Radio93626_TrackMetadataCallback(Radio93626 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Metadata paramMetadata) {
        this.owner.removeDialog(3);
        this.owner.trackTitle = this.item.title;
        // Null metadata blanks the three fields, so values from a previous track are not shown.
        if (paramMetadata != null) {
            this.owner.trackArtist = paramMetadata.artist;
            this.owner.trackAlbum = paramMetadata.album;
            this.owner.trackYear = paramMetadata.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "MediaMetadata", null);
    }
}
