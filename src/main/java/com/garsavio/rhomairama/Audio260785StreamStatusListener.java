/*
 * Holds the screen and the item asked about, so fetched metadata reaches showTrackInfo paired with
 * the right item.
 */
package com.garsavio.rhomairama;

/**
 * Forwards ready metadata to showTrackInfo. Only error codes -1 and -3 store the stream address in
 * lastBadHtml; other codes are ignored.
 */
final class Audio260785StreamStatusListener implements MetadataFetchTask.LoadListener {
    final Audio260785 audio;
    final AudioItem item;

    Audio260785StreamStatusListener(Audio260785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String address, int errorCode)
    {
        switch (errorCode) {
        case MetadataFetchTask.NO_ANSWER:
        case MetadataFetchTask.NOT_A_STATUS_PAGE:
            // With no break this falls to the default case, which only breaks, so nothing else
            // runs for these codes.
            audio.lastBadHtml = address;

        default:
            break;
        }
    }
}
