/*
 * Failure path for Audio260817: it removes DIALOG_ID_GETTING_TRACK_INFO and shows a long
 * unable_to_get_track_info toast. It never calls hideRefreshAction and leaves every trackInfo
 * field and showingTrackInfo unchanged.
 */
package com.garsavio.rhomairama;

import android.widget.Toast;

final class Audio260817TrackInfoFailure
        implements Runnable {
    Audio260817TrackInfoFailure(Audio260817 audio260817) {
        owner = audio260817;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio260817.DIALOG_ID_GETTING_TRACK_INFO);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio260817 owner;
}
