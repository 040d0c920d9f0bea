package com.garsavio.rhomairama;

/**
 * Opens the track info dialog with only the item's title and description, every other field blank.
 */
final class Audio260809PlainTrackInfo implements Runnable {
    final Audio260809 this$0;
    final AudioItem val$item;
    
    Audio260809PlainTrackInfo(final Audio260809 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed and the lookup ended before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.refreshTrackList();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
