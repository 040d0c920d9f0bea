/*
 * Ties one item to a status fetch: loaded metadata goes with that item to showTrackInfo, and a
 * failed fetch may leave its message in lastBadHtml.
 */
package com.garsavio.rhomairama;

/**
 * Forwards ready metadata to showTrackInfo. Only error codes -1 and -3 store the message in
 * lastBadHtml; other codes are ignored.
 */
final class Audio260790StreamStatusListener implements MetadataFetchTask.LoadListener {
    Audio260790StreamStatusListener(Audio260790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        switch (errorCode) {
        case MetadataFetchTask.NO_ANSWER:
        case MetadataFetchTask.NOT_A_STATUS_PAGE:
            // Falls through to the default case, which only breaks.
            audio.lastBadHtml = message;

        default:
            break;
        }
    }

    final Audio260790 audio;
    final AudioItem item;
}
