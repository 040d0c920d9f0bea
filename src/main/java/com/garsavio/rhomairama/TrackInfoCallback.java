package com.garsavio.rhomairama;

/**
 * Listener of FileMetadataTask and AssetMetadataTask, called on the main thread.
 */
public interface TrackInfoCallback {

    /** The file's tags, or null when the file could not be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
