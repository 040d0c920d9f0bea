/*
 * The result callback for a tag read replaces every track info field. Tags fill artist, album and
 * year where present, and the item gives the title and description. It then applies the fields and
 * redraws the list before showing the dialog.
 */
package com.garsavio.rhomairama;

/**
 * On load, closes dialog 3 and shows dialog 2 with the track info. A null trackInfo blanks artist,
 * album and year so values from an earlier track never remain.
 */
final class Audio260785TagsListener implements TrackInfoCallback {
    Audio260785TagsListener(Audio260785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both paths, so a stream status from an earlier request never shows here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackList();
        audio.showDialog(2);
    }

    final Audio260785 audio;
    final AudioItem item;
}
