package com.garsavio.rhomairama;

/**
 * Fallback when no track info could be retrieved. It shows the item's own title and description,
 * with every fetched field blank.
 */
final class Audio260793$18 implements Runnable {
	final Audio260793 this$0;
	final private AudioItem item;
	
	Audio260793$18(Audio260793 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
		return;
	}
	
	@Override
	public final void run() {
		// Display some meager track information, since none could be retrieved.
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshAction();
		this.this$0.refreshTrackList();
		
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		
		this.this$0.applyTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		
		return;
	}
}
