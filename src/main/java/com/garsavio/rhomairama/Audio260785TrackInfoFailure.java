/*
 * A Runnable for a failed track info request; it touches no trackInfo field and leaves
 * showingTrackInfo as it was.
 */
package com.garsavio.rhomairama;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio260785TrackInfoFailure implements Runnable {
	
    Audio260785TrackInfoFailure(Audio260785 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio260785 audio;
}
