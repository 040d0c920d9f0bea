package com.garsavio.rhomairama;

/**
 * Forwards ready metadata to showTrackInfo. Only error codes -1 and -3 store the message in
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
    public final void onMetadataLoaded(ShoutcastMetadata shoutcastmetadata)
    {
        audio.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        switch (errorCode) {
        case -1:
        case -3:
            audio.lastBadHtml = message;

        default:
            break;
        }
    }
}
