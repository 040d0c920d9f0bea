package com.garsavio.rhomairama;

/**
 * Listener bound to one AudioItem. It passes that item, together with the loaded metadata, to
 * showTrackInfo.
 */
final class Audio260793$16 implements MetadataFetchTask.LoadListener {
	final Audio260793 this$0;
	final private AudioItem item;
	
	Audio260793$16(Audio260793 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
		return;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata meta) {
		this.this$0.showTrackInfo(this.item, meta);
		return;
	}
	
	@Override
	public final void onError(String message, int errCode) {
		// Any other error code is dropped, and lastBadHtml keeps its previous value.
		switch (errCode) {
		case -3:
		case -1:
			// Only these error codes keep the message.
			this.this$0.lastBadHtml = message;
			break;
		}
		return;
	}
}
