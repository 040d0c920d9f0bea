package com.garsavio.rhomairama;

/**
 * Callback bound to one AudioItem. The title and description always come from the item, not from
 * the fetched info.
 */
final class Audio260793$17 implements TrackInfoCallback {
	final Audio260793 this$0;
	final private AudioItem item;
	
	Audio260793$17(Audio260793 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
		return;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Display the retrieved track information.
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshAction();
		
		this.this$0.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year blank rather than null. The Shoutcast field is
		// always blank here.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		
		this.this$0.applyTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackList();
		this.this$0.showDialog(2);
		
		return;
	}
}
