/*
 * Copies a TrackInfoCallback result for one item into Audio260809's trackInfo fields and then
 * opens DIALOG_AUDIO_TRACK_INFO. The item always supplies title and description, while the result
 * supplies only artist, album and year.
 */
package com.garsavio.rhomairama;

/**
 * Shows the track info dialog once a lookup for one item has finished.
 */
final class Audio260809TagsListener implements TrackInfoCallback {
    final Audio260809 activity;
    final AudioItem item;
    
    Audio260809TagsListener(final Audio260809 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Closes dialog 3 and ends the lookup before filling the fields, then opens dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(Audio260809.DIALOG_GETTING_TRACK_INFO);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, because it counts as no tags found rather than as
        // a failed lookup.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path never has a Shoutcast value.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        // This comes after showingTrackInfo is set, so the refreshed list already sees that flag
        // as true.
        activity.refreshTrackList();
        activity.showDialog(Audio260809.DIALOG_AUDIO_TRACK_INFO);
    }
}
