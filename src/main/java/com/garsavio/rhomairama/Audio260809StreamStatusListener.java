package com.garsavio.rhomairama;

/**
 * Receives the metadata fetch result for one item and passes it to the activity together with that
 * item.
 */
final class Audio260809StreamStatusListener implements MetadataFetchTask.LoadListener {
    final Audio260809 this$0;
    final AudioItem val$item;
    
    Audio260809StreamStatusListener(final Audio260809 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata list) {
        this.this$0.showTrackInfo(this.val$item, list);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 keep the response text in lastBadHtml; 0, -2 and any other code are
        // ignored.
        switch (n) {
            case 0:
            case -2:
            default:
                return;
            case -1:
            case -3:
                this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
