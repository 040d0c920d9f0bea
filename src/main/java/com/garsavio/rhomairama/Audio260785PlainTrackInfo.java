/*
 * A Runnable that closes dialog 3, stops the refresh spinner and redraws the list. It then fills
 * the track info fields from the item alone and shows dialog 2, setting showingTrackInfo just
 * before.
 */
package com.garsavio.rhomairama;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are blanked so no earlier values remain.
 */
final class Audio260785PlainTrackInfo implements Runnable {
    Audio260785PlainTrackInfo(Audio260785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.refreshTrackList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field holds its new value before applyTrackInfo runs, and that runs ahead of
        // showDialog(2).
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio260785 audio;
    final AudioItem item;
}
