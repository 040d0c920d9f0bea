package com.garsavio.rhomairama;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. No track info field changes.
 */
final class Audio260793$19 implements Runnable {
	final Audio260793 this$0;
	
	Audio260793$19(Audio260793 audio) {
		this.this$0 = audio;
		return;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
