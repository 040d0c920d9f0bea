/*
 * Ties one AudioItem to a MetadataFetchTask load. A loaded result goes to
 * Audio260800.showTrackInfo together with that item, while an error at most records its message in
 * lastBadHtml. Neither callback closes DIALOG_GETTING_TRACK_INFO or shows anything itself.
 */
package com.garsavio.rhomairama;

/**
 * Receives the metadata fetch result for one item and passes it to the activity together with that
 * item.
 */
final class Audio260800StreamStatusListener implements MetadataFetchTask.LoadListener {
    final Audio260800 audio;
    final AudioItem item;
    
    Audio260800StreamStatusListener(final Audio260800 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String message, final int errorCode) {
        // Only codes -1 and -3 keep the message (the stream address) in lastBadHtml; 0, -2 and any
        // other code are ignored.
        switch (errorCode) {
            case 0:
            case -2:
            default:
                return;
            case MetadataFetchTask.NO_ANSWER:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // A later error of these kinds overwrites whatever address an earlier one left,
                // and nothing here clears it.
                audio.lastBadHtml = message;
        }
    }
}
