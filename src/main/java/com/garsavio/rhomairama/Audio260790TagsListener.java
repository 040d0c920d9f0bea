/*
 * The tag-read callback for Audio260790 closes DIALOG_GETTING_TRACK_INFO and rewrites all six
 * track info fields. It applies them, marks the info as showing, redraws the list and then shows
 * DIALOG_TRACK_INFO.
 */
package com.garsavio.rhomairama;

/**
 * On load, closes dialog 3 and shows dialog 2 with the track info. A null trackInfo blanks artist,
 * album and year so values from an earlier track never remain.
 */
final class Audio260790TagsListener implements TrackInfoCallback {


    Audio260790TagsListener(Audio260790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio260790.DIALOG_GETTING_TRACK_INFO);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // Artist, album and year come from the tags only when a TrackInfo was read; the title and
        // description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackList();
        // Shown last, after every field is set and applied.
        audio.showDialog(Audio260790.DIALOG_TRACK_INFO);
    }

    final Audio260790 audio;
    final AudioItem item;
}
