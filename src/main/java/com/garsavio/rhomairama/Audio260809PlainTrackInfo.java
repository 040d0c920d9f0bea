/*
 * Fills Audio260809's trackInfo fields from the item alone, with artist, album, year and Shoutcast
 * blanked. It then applies them, sets showingTrackInfo and shows DIALOG_AUDIO_TRACK_INFO. Nothing
 * from a lookup is read.
 */
package com.garsavio.rhomairama;

/**
 * Opens the track info dialog with only the item's title and description, every other field blank.
 */
final class Audio260809PlainTrackInfo implements Runnable {
    final Audio260809 activity;
    final AudioItem item;
    
    Audio260809PlainTrackInfo(final Audio260809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed and the lookup ended before dialog 2 is shown.
        activity.removeDialog(Audio260809.DIALOG_GETTING_TRACK_INFO);
        activity.hideRefreshAction();
        // The list is refreshed before the fields change, whereas Audio260809TagsListener
        // refreshes it only after showingTrackInfo becomes true.
        activity.refreshTrackList();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio260809.DIALOG_AUDIO_TRACK_INFO);
    }
}
