/*
 * A posted task that closes the progress dialog, fills the owner's track-info fields from the
 * AudioItem alone, opens the track-info dialog and then logs an analytics event.
 */
package com.mivorio.dev295341.app348891;

/**
 * Used when metadata cannot be read. It shows the same track info with only the item's title and
 * description, and every other field blank.
 */
final class Radio63582_TrackInfoFailureRunnable implements Runnable {

    final AudioItem item;
    final Radio63582 owner;

    Radio63582_TrackInfoFailureRunnable(Radio63582 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Radio63582.DIALOG_PROGRESS);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        // Blank strings are used rather than null, so each field still holds a string when nothing
        // is known.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set before showDialog, so the flag is already true when the dialog is requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Radio63582.DIALOG_TRACK_INFO);
        // This label tells this path apart from the metadata path in analytics.
        AnalyticsTracker.getInstance().sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)", null);
    }
}
