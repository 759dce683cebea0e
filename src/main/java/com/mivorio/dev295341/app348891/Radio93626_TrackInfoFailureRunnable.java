/*
 * Fallback for Radio93626 when no metadata is available. It removes dialog 3, fills the track
 * fields from the item with blanks elsewhere, opens dialog 2 and logs the error path.
 */
package com.mivorio.dev295341.app348891;

/**
 * Used when metadata cannot be read. It shows the same track info with only the item's title and
 * description, and every other field blank.
 */
final class Radio93626_TrackInfoFailureRunnable implements Runnable {

    final AudioItem item;
    final Radio93626 owner;

    Radio93626_TrackInfoFailureRunnable(Radio93626 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        // Always blank on this path; blanks rather than null keep every field a string.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // Set before showDialog(2), so it is already true when that dialog is requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // This label tells this path apart from the metadata path in analytics.
        AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)", null);
    }
}
