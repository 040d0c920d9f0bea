/*
 * Links one AudioItem to a MetadataFetchTask load for Audio260817. A result goes to
 * owner.showTrackInfo together with the item, and errors only ever touch owner.lastBadHtml.
 */
package com.garsavio.rhomairama;

/**
 * Forwards the fetch result for this item to the owner.
 */
final class Audio260817StreamStatusListener implements MetadataFetchTask.LoadListener {
    Audio260817StreamStatusListener(Audio260817 audio260817, AudioItem audioItem) {
        owner = audio260817;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata result) {
        // The result is passed on exactly as received, with no null check here.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String address, int errorCode) {
        // Status codes -3 and -1 both keep the stream address in owner.lastBadHtml. All other
        // codes are ignored.
        switch(errorCode) {
	        case MetadataFetchTask.NOT_A_STATUS_PAGE:
	        case MetadataFetchTask.NO_ANSWER:
	            // This overwrites any address kept from an earlier error, and nothing here resets
	            // it.
	            owner.lastBadHtml = address;
	            break;
	        default:
	            break;
        }
    }
    
    final Audio260817 owner;

	final AudioItem item;
}
