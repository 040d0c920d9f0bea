/*
 * Unlike Audio260809PlainTrackInfo, it calls neither hideRefreshAction nor applyTrackInfo, and it
 * leaves showingTrackInfo and every trackInfo field holding the last track shown.
 */
package com.garsavio.rhomairama;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failed lookup in a long toast, without opening the info dialog.
 */
final class Audio260809TrackInfoFailure implements Runnable {
    final Audio260809 activity;
    
    Audio260809TrackInfoFailure(final Audio260809 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio260809.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
