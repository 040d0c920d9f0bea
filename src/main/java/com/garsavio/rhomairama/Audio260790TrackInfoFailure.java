/*
 * A Runnable for a failed request: only the dialog is closed and the toast shown, while the
 * trackInfo fields and showingTrackInfo stay as they were.
 */
package com.garsavio.rhomairama;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio260790TrackInfoFailure implements Runnable {


    Audio260790TrackInfoFailure(Audio260790 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio260790.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio260790 audio;
}
