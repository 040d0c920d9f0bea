/*
 * Failure path: unlike Audio260800PlainTrackInfo, it never calls hideRefreshAction and leaves
 * every trackInfo field and showingTrackInfo untouched, so the values of the last track shown stay
 * as they were.
 */
package com.garsavio.rhomairama;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failed lookup in a long toast, without opening the info dialog.
 */
final class Audio260800TrackInfoFailure implements Runnable {
    final Audio260800 audio;
    
    Audio260800TrackInfoFailure(final Audio260800 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio260800.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
