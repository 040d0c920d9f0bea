/*
 * Opens one location with a MediaMetadataRetriever on a background thread and turns it into a
 * TrackInfo. The callback then gets the result on the main thread.
 */
package com.garsavio.rhomairama;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of the file at a path or URL (execute(location)) into a TrackInfo, and hands it to
 * its callback; null when the file cannot be read.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read; any others passed to execute are ignored.
            retriever.setDataSource(locations[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever cannot open or read it: no tags.
            return null;
        } finally {
            // The retriever is handed to TrackInfo.release on every path, whether the read worked
            // or not.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
