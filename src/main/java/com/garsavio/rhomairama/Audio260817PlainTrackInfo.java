/*
 * A Runnable for Audio260817 that fills the owner's trackInfo fields from one item alone, applies
 * them, sets showingTrackInfo and opens DIALOG_ID_SHOW_TRACK_INFO. Both of its fields are set
 * once, in the constructor.
 */
package com.garsavio.rhomairama;

final class Audio260817PlainTrackInfo implements Runnable {
    Audio260817PlainTrackInfo(Audio260817 audio260817, AudioItem audioItem) {
        owner = audio260817;
        item = audioItem;
    }

	/**
	 * Same steps as the track-info callback with no info: artist, album and year are blanked so
	 * earlier values do not appear.
	 */
	@Override
	public final void run() {

        owner.removeDialog(Audio260817.DIALOG_ID_GETTING_TRACK_INFO);
        owner.hideRefreshAction();
        // Audio260817TagsListener refreshes the list last, whereas this class refreshes it before
        // any field or showingTrackInfo changes.
        owner.refreshTrackList();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.applyTrackInfo();

        owner.showingTrackInfo = true;

        owner.showDialog(Audio260817.DIALOG_ID_SHOW_TRACK_INFO);
	}
	
    final Audio260817 owner;
    final AudioItem item;
}
