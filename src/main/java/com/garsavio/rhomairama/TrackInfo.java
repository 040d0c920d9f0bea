/*
 * Copies the artist, album and year tags once from a MediaMetadataRetriever whose data source the
 * caller has already set, and keeps them as final fields. The caller frees the retriever
 * afterwards with release, which swallows the IOException that release declares, so freeing never
 * throws into the caller.
 */
package com.garsavio.rhomairama;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file's tags. A tag the file lacks is null.
 */
public final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /** The tags of the source {@code retriever} has been set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag, which is why each field can be null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Frees the retriever's native side (release(), not close(): close() came only with API 29). */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
