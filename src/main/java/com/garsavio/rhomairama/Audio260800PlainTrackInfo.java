/*
 * Sets Audio260800's six trackInfo fields from the item alone, blanking artist, album, year and
 * Shoutcast, then calls applyTrackInfo, sets showingTrackInfo and shows DIALOG_TRACK_INFO. No
 * lookup result is read.
 */
package com.garsavio.rhomairama;

/**
 * Opens the track info dialog with only the item's title and description, every other field blank.
 */
final class Audio260800PlainTrackInfo implements Runnable {
    final Audio260800 audio;
    final AudioItem item;
    
    Audio260800PlainTrackInfo(final Audio260800 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed and the lookup ended before dialog 2 is shown.
        audio.removeDialog(Audio260800.DIALOG_GETTING_TRACK_INFO);
        audio.hideRefreshAction();
        // The list is refreshed here before the fields change, whereas Audio260800TagsListener
        // refreshes it only after showingTrackInfo is set.
        audio.refreshTrackList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio260800.DIALOG_TRACK_INFO);
    }
}
