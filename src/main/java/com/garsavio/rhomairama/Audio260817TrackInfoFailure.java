package com.garsavio.rhomairama;

import android.widget.Toast;

final class Audio260817TrackInfoFailure
        implements Runnable {
    Audio260817TrackInfoFailure(Audio260817 audio260817) {
        owner = audio260817;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio260817 owner;
}
