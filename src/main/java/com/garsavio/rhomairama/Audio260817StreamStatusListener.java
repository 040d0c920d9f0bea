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
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Status codes -3 and -1 both keep s in owner.lastBadHtml. All other codes are ignored.
        switch(i) {
	        case -3:
	        case -1:
	            owner.lastBadHtml = s;
	            break;
	        default:
	            break;
        }
    }
    
    final Audio260817 owner;

	final AudioItem item;
}
