/*
 * Copies one lookup result into Audio260817's trackInfo fields, with title and description always
 * taken from the item. It then applies them, sets showingTrackInfo, refreshes the list and opens
 * DIALOG_ID_SHOW_TRACK_INFO.
 */
package com.garsavio.rhomairama;

final class Audio260817TagsListener implements TrackInfoCallback {
    Audio260817TagsListener(Audio260817 audio260817, AudioItem audioItem) {
        owner = audio260817;
        item = audioItem;
    }

    /**
     * Fields are filled before the track info dialog is shown, so it reads the new values.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(Audio260817.DIALOG_ID_GETTING_TRACK_INFO);
        // The dialog removal and hideRefreshAction happen before any field changes, whether or not
        // info is null.
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;

        // A null info blanks artist, album and year so the previous track's values are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is blanked on every path, even when info is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.applyTrackInfo();

        owner.showingTrackInfo = true;

        // This is placed after showingTrackInfo is set, so the refreshed list already sees the
        // flag as true.
        owner.refreshTrackList();

        owner.showDialog(Audio260817.DIALOG_ID_SHOW_TRACK_INFO);
    }

    final Audio260817 owner;
    final AudioItem item;
}
