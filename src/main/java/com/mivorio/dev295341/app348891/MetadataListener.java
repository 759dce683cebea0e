/*
 * A callback with one method, given a track's Metadata when loading finishes.
 */
package com.mivorio.dev295341.app348891;

/** Receives a track's metadata on the main thread. */
public interface MetadataListener {

    void onMetadataLoaded(Metadata metadata);
}
