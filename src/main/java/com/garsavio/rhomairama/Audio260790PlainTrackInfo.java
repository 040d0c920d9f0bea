/*
 * A Runnable for a track whose info is not fetched. It closes DIALOG_GETTING_TRACK_INFO, stops the
 * refresh spinner, redraws the list and fills the fields from the item alone before showing
 * DIALOG_TRACK_INFO.
 */
package com.garsavio.rhomairama;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are blanked so no earlier values remain.
 */
final class Audio260790PlainTrackInfo implements Runnable {

    Audio260790PlainTrackInfo(Audio260790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio260790.DIALOG_GETTING_TRACK_INFO);
        audio.hideRefreshAction();
        audio.refreshTrackList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // applyTrackInfo runs only once every field holds its new value.
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio260790.DIALOG_TRACK_INFO);
    }

    final Audio260790 audio;
    final AudioItem item;
}
