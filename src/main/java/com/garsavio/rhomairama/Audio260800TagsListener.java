package com.garsavio.rhomairama;

/**
 * Shows the track info dialog once a lookup for one item has finished.
 */
final class Audio260800TagsListener implements TrackInfoCallback {
    final Audio260800 this$0;
    final AudioItem val$item;
    
    Audio260800TagsListener(final Audio260800 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Closes dialog 3 and ends the lookup before filling the fields, then opens dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path never has a Shoutcast value.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackList();
        this.this$0.showDialog(2);
    }
}
