package com.garsavio.rhomairama;

/**
 * On load, closes dialog 3 and shows dialog 2 with the track info. A null trackinfo blanks artist,
 * album and year so values from an earlier track never remain.
 */
final class Audio260790TagsListener implements TrackInfoCallback {


    Audio260790TagsListener(Audio260790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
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
        audio.showDialog(2);
    }

    final Audio260790 audio;
    final AudioItem item;
}
