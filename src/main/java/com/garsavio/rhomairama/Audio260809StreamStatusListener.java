/*
 * Connects one AudioItem to a MetadataFetchTask load for Audio260809. Metadata goes on to
 * showTrackInfo together with the item, and an error can only set lastBadHtml. Neither callback
 * removes DIALOG_GETTING_TRACK_INFO or shows a message.
 */
package com.garsavio.rhomairama;

/**
 * Receives the metadata fetch result for one item and passes it to the activity together with that
 * item.
 */
final class Audio260809StreamStatusListener implements MetadataFetchTask.LoadListener {
    final Audio260809 activity;
    final AudioItem item;
    
    Audio260809StreamStatusListener(final Audio260809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String streamAddress, final int errorCode) {
        // Only codes -1 and -3 keep the stream's address in lastBadHtml; 0, -2 and any other code are
        // ignored.
        switch (errorCode) {
            case 0:
            case -2:
            default:
                return;
            case MetadataFetchTask.NO_ANSWER:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // Each such error replaces the address left by an earlier one, and it is not
                // cleared here.
                activity.lastBadHtml = streamAddress;
        }
    }
}
