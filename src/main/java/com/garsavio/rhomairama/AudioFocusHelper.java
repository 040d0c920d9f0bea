/*
 * Holds one AudioManager and one focus listener for its whole lifetime. requestFocus and
 * abandonFocus both pass that same listener, which is how the system pairs an abandon with the
 * earlier request.
 */
package com.garsavio.rhomairama;

import android.content.Context;
import android.media.AudioManager;

// Asks the system for audio focus for music playback, gives it back, and passes the focus changes
// to a listener.
public class AudioFocusHelper {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    // durationHint is one of AudioManager.AUDIOFOCUS_GAIN*. True when the focus is granted.
    boolean requestFocus(int durationHint) {
        // Any other result, such as a failed request, gives false. Focus is always requested for
        // STREAM_MUSIC.
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
