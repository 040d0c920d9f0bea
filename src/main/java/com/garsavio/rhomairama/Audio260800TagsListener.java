/*
 * Turns a TrackInfoCallback result for one item into Audio260800's trackInfo fields and then opens
 * DIALOG_TRACK_INFO. Title and description always come from the item, while artist, album and year
 * come from the result.
 */
package com.garsavio.rhomairama;

/**
 * Shows the track info dialog once a lookup for one item has finished.
 */
final class Audio260800TagsListener implements TrackInfoCallback {
    final Audio260800 audio;
    final AudioItem item;
    
    Audio260800TagsListener(final Audio260800 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Closes dialog 3 and ends the lookup before filling the fields, then opens dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        audio.removeDialog(Audio260800.DIALOG_GETTING_TRACK_INFO);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // A null result is treated as a lookup with no tags, not as a failure: the dialog still
        // opens, with blank artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never has a Shoutcast value.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        // This runs after showingTrackInfo is set, so the refreshed list already sees it as true.
        audio.refreshTrackList();
        audio.showDialog(Audio260800.DIALOG_TRACK_INFO);
    }
}
