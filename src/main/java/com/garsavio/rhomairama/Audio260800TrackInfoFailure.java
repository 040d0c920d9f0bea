package com.garsavio.rhomairama;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failed lookup in a long toast, without opening the info dialog.
 */
final class Audio260800TrackInfoFailure implements Runnable {
    final Audio260800 this$0;
    
    Audio260800TrackInfoFailure(final Audio260800 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
