/*
 * Receives soundboard commands as intents and sends them to playback methods inherited from
 * AudioService, adjusting that base class along the way. onStartCommand maps each action string to
 * play, pause, skip, stop, rewind, URL loading, or a conditional pause or resume, and the
 * get*Action methods hand five of those strings back to the base class. A replay request while a
 * clip is playing starts it over. Audio focus is requested as transient with ducking. Most
 * lifecycle hooks are left empty. Once the media is prepared, onPrepared marks the player Playing
 * and updates the notification.
 */
package com.garsavio.rhomairama;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    private final static String ACTION_PLAY = "com.garsavio.rhomairama.soundboard.action.PLAY";
    private final static String ACTION_PAUSE = "com.garsavio.rhomairama.soundboard.action.PAUSE";
    private final static String ACTION_STOP = "com.garsavio.rhomairama.soundboard.action.STOP";
    private final static String ACTION_REWIND = "com.garsavio.rhomairama.soundboard.action.REWIND";
    private final static String ACTION_SKIP = "com.garsavio.rhomairama.soundboard.action.SKIP";
    private final static String ACTION_URL = "com.garsavio.rhomairama.soundboard.action.URL";
    private final static String ACTION_PAUSE_IF_PLAYING = "com.garsavio.rhomairama.soundboard.action.PAUSE_IF_PLAYING";
    private final static String ACTION_PLAY_IF_PAUSED = "com.garsavio.rhomairama.soundboard.action.PLAY_IF_PAUSED";

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Sets Playing before labelling the notification; for example, a track titled Gong gives
        // the text "Gong (" plus the playing string plus ")".
        setState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlayback();
    }

    /**
     * These hooks are final and empty, so this service ignores these events and no subclass can
     * override them.
     */
    @Override
    protected final void onSourceChanged(String sourceUrl) { }
    @Override
    protected final void onMetadata(String key, long value) { }
    @Override
    protected final void onReleased() { }

    /**
     * Fixed player type codes handed to the base class; being final, no subclass can change them.
     */
    @Override
    final int getLocalPlayerType() { return 1; }
    @Override
    final int getStreamPlayerType() { return 2; }

    @Override
    protected final void onPlaybackStart() { }
    @Override
    protected final void onPlaybackPause() { }
    @Override
    protected final void onPlaybackEnd() { }

    @Override
    public final String getPlayAction() { return ACTION_PLAY; }
    @Override
    public final String getPauseAction() { return ACTION_PAUSE; }
    @Override
    public final String getStopAction() { return ACTION_STOP; }
    @Override
    public final String getSkipAction() { return ACTION_SKIP; }
    @Override
    public final String getRewindAction() { return ACTION_REWIND; }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when already playing.
        if(state == PlaybackState.Playing && controller != null && controller.isSupported(PlayerController.PlayerCommand.SEEK_TO)) {
            // The seek is attempted only when the controller reports SEEK_TO support; otherwise
            // the intent goes straight to super.play.
            controller.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final void requestAudioFocus() {
        // Skips the request when focus is already held or there is no focus helper. focusState
        // becomes Focused only if the request succeeds, so a refused request is tried again on the
        // next call.
        if(focusState != FocusState.Focused && audioFocus != null) {
            if(audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is done. START_NOT_STICKY tells the system
        // not to recreate the service after it is killed.
        if(intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // Actions are compared against the constants with equals, so a null or unrecognised action
        // matches no branch and is ignored.
        if(ACTION_PLAY.equals(action)) { play(intent); }
        else if(ACTION_PAUSE.equals(action)) { pause(true); }
        else if(ACTION_SKIP.equals(action)) { skip(); }
        else if(ACTION_STOP.equals(action)) { stop(); }
        else if(ACTION_REWIND.equals(action)) { rewind(); }
        else if(ACTION_URL.equals(action)) { loadUrl(intent); }
        else if(ACTION_PAUSE_IF_PLAYING.equals(action)) { pauseIfPlaying(); }
        else if(ACTION_PLAY_IF_PAUSED.equals(action)) { playIfPaused(intent); }

        return START_NOT_STICKY;
    }
}
