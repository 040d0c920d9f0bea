package com.garsavio.rhomairama;

/**
 * Forwards ready metadata to access$3100. Only error codes -1 and -3 store the message in
 * lastBadHtml; other codes are ignored.
 */
final class Audio260785$16 implements MetadataFetchTask.LoadListener {
    final Audio260785 audio;
    final AudioItem item;

    Audio260785$16(Audio260785 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistReady(ShoutcastMetadata shoutcastmetadata)
    {
        Audio260785.access$3100(audio, item, shoutcastmetadata);
    }

    @Override
    public final void onErrorMessage(String message, int errorCode)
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
