/*
 * Runs one playlist through at most one MediaPlayer at a time, wrapped in a PlayerController.
 * Commands arrive as intents in onStartCommand or as direct calls from a bound screen. Each
 * command changes the state through setState, which broadcasts the change, and then calls
 * updatePlayback, which brings the player, the audio focus and the foreground notification in line
 * with that state. A track starts in playItem, which releases the old player, builds a new one and
 * enters Preparing before prepareAsync. The player's callbacks (prepared, completion, error, seek)
 * then drive the next step. The fields state, focusState, controller and currentItem are shared by
 * all these paths, so each path reads them as the last step left them.
 */
package com.garsavio.rhomairama;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

// Plays a playlist with MediaPlayer. A screen binds it with ACTION_START and hands it its playlist,
// starts it with the actions its get...Action() getters give, and follows it through the
// broadcasts below (category DEFAULT). While playing it runs in the foreground with the
// now-playing text in a notification, after asking for audio focus.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Every change goes through setState. Preparing lasts from playItem until the player reports
     * it is prepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Ducking keeps playing at DUCK_VOLUME. NoFocus makes updatePlayback turn Playing into Paused.
     */
    enum FocusState { NoFocus, Ducking, Focused }

    /**
     * These are the intent actions onStartCommand dispatches on. They are private, so senders get
     * them from the get...Action() getters.
     */
    private final static String ACTION_PLAY = "com.garsavio.rhomairama.audio.action.PLAY";
    private final static String ACTION_PAUSE = "com.garsavio.rhomairama.audio.action.PAUSE";
    private final static String ACTION_STOP = "com.garsavio.rhomairama.audio.action.STOP";
    private final static String ACTION_NEXT = "com.garsavio.rhomairama.audio.action.NEXT";
    private final static String ACTION_PREVIOUS = "com.garsavio.rhomairama.audio.action.PREVIOUS";
    private final static String ACTION_SKIP = "com.garsavio.rhomairama.audio.action.SKIP";
    private final static String ACTION_REWIND = "com.garsavio.rhomairama.audio.action.REWIND";

    /**
     * TRACK_INDEX and FROM_URI are read from incoming intents; the others are put on outgoing
     * broadcasts.
     */
    private final static String EXTRA_TRACK_INDEX = "com.garsavio.rhomairama.extra.TRACK_INDEX";
    private final static String EXTRA_FROM_URI = "com.garsavio.rhomairama.extra.FROM_URI";
    private final static String EXTRA_STATE = "com.garsavio.rhomairama.extra.STATE";
    private final static String EXTRA_PLAYER_TYPE = "com.garsavio.rhomairama.extra.PLAYER_TYPE";
    private final static String EXTRA_SEEK_POSITION = "com.garsavio.rhomairama.extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.garsavio.rhomairama.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE = "com.garsavio.rhomairama.extra.ERROR_MESSAGE";

    /**
     * Each is sent through broadcast(), so receivers must accept CATEGORY_DEFAULT.
     */
    private final static String BROADCAST_STATE_CHANGED = "com.garsavio.rhomairama.broadcast.STATE_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.garsavio.rhomairama.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED = "com.garsavio.rhomairama.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR = "com.garsavio.rhomairama.broadcast.ERROR";

    /**
     * The same id names the channel created in onCreate and the notification. NOTIFICATION_ID
     * never changes, so each startForeground replaces the one notification rather than adding
     * another.
     */
    private final static String CHANNEL_ID = "com.garsavio.rhomairama.audio";
    private final static int NOTIFICATION_ID = 1;
    // How far SKIP and REWIND move within a track, in ms.
    private final static int SEEK_INTERVAL = 10000;
    // The volume while another app holds the focus and lets this one duck.
    private final static float DUCK_VOLUME = 0.2f;

    /**
     * Starting at Stopped means the first playItem's change to Preparing does send STATE_CHANGED.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null before the first track and after stop, fail or onDestroy. Position and duration then
     * read -1, and seeks and starts do nothing.
     */
    PlayerController controller;
    FocusState focusState = FocusState.NoFocus;
    /**
     * Built in onCreate, which passes this service for both of its arguments; it is still null
     * only before onCreate.
     */
    AudioFocusHelper audioFocus;

    // Where in the track the next prepared track starts, in ms; used once.
    int startPosition;
    // Set when a passing loss of audio focus paused playback, which then resumes when the focus
    // comes back. Screens clear it when the user takes over.
    private boolean resumePlayback;
    /**
     * While null, play, next and previous do nothing, and the repeat and shuffle getters fall back
     * to OFF and SEQUENTIAL.
     */
    private Playlist playlist;
    // The track the player holds: the playlist may be replaced while it plays.
    private AudioItem currentItem;
    private String nowPlayingText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper(this, this);
        // NotificationChannel exists only from API 26. Below that, NotificationCompat ignores the
        // channel id given to its builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder around this same instance, so all bound screens share one
        // service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to dispatch.
        if(intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // An action not listed here is ignored. PAUSE sent as an intent also gives up the audio
        // focus.
        if(ACTION_PLAY.equals(action)) { play(intent); }
        else if(ACTION_PAUSE.equals(action)) { pause(true); }
        else if(ACTION_STOP.equals(action)) { stop(); }
        else if(ACTION_NEXT.equals(action)) { next(); }
        else if(ACTION_PREVIOUS.equals(action)) { previous(); }
        else if(ACTION_SKIP.equals(action)) { skip(); }
        else if(ACTION_REWIND.equals(action)) { rewind(); }

        // If the process is killed, the system does not recreate the service to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The state field is left as it was; only the player and the focus are let go.
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getNextAction() { return ACTION_NEXT; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getSkipAction() { return ACTION_SKIP; }
    public String getRewindAction() { return ACTION_REWIND; }

    // The PLAYER_TYPE of the STATE_CHANGED broadcasts: while the track plays from a local source
    // (asset or file), and while it streams from an address.
    int getLocalPlayerType() { return 1; }
    int getStreamPlayerType() { return 2; }

    // Hooks for subclasses, called after each step.
    protected void onSourceChanged(String sourceUrl) { }
    protected void onMetadata(String key, long value) { }
    /**
     * Called only when a player was actually released, because releasePlayer skips it when the
     * controller is already null.
     */
    protected void onReleased() { }
    protected void onPlaybackStart() { }
    protected void onPlaybackPause() { }
    protected void onPlaybackEnd() { }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The playlist the service plays from; a track already playing goes on.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    // A player with its track loaded and ready, playing or not.
    public boolean isPrepared() {
        // False while Preparing, because playItem's prepared listener is what marks the controller
        // prepared.
        return controller != null && controller.isPrepared();
    }

    // The track comes from a web address.
    public boolean isStreaming() {
        // Needs a live controller, so after stop or fail it is false even when currentItem still
        // holds a web address. setState reads it for PLAYER_TYPE.
        return controller != null && currentItem != null && currentItem.hasWebUri();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // In ms; -1 without a prepared player.
    public int getCurrentPosition() {
        return controller != null ? controller.getCurrentPosition() : -1;
    }

    // In ms; -1 when unknown.
    public int getDuration() {
        return controller != null ? controller.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not kept for a later playlist.
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int position) {
        // When the command is unsupported, the seek is skipped silently. A seek that does happen
        // is reported by onSeekComplete as POSITION_CHANGED.
        if(controller != null && controller.isSupported(PlayerController.PlayerCommand.SEEK_TO)) {
            controller.seekTo(position);
        }
    }

    String getTrackTitle() {
        // currentItem outlives stop and fail, so the title is still there for fail's error
        // message.
        return currentItem != null ? currentItem.title : "";
    }

    // Plays the playlist's track at extra TRACK_INDEX; without it, the track the player holds, or
    // else the playlist's current one. The track the player already holds is resumed, not
    // restarted.
    void play(Intent intent) {
        // Example: Paused on track X with no TRACK_INDEX gives item = X, and since the controller
        // still holds X it resumes. A TRACK_INDEX naming X resumes it too. After stop the
        // controller is null, so X is played again from the start.
        AudioItem item = currentItem;
        if(intent.hasExtra(EXTRA_TRACK_INDEX) || item == null) {
            if(playlist == null) {
                return;
            }
            // Without the extra, the playlist's own current index is used, which covers a first
            // play with no track loaded.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            if(!playlist.isValidIndex(index)) {
                return;
            }
            // Set before playing, so that next and previous count from the chosen track.
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
        }

        if(controller != null && item.matches(currentItem)) {
            // When the held track is Playing or Preparing, play returns without touching it.
            if(state == PlaybackState.Paused) {
                setState(PlaybackState.Playing);
                updatePlayback();
            }
            return;
        }
        playItem(item);
    }

    // Plays the address in extra FROM_URI, outside the playlist.
    void loadUrl(Intent intent) {
        // With no FROM_URI extra nothing changes. With one, the playlist is left alone and only
        // currentItem is replaced.
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if(url != null) {
            playItem(new AudioItem(url, url, "", AudioItem.TrackType.FILE, null, null, null));
        }
    }

    // A passing loss of focus pauses without giving the focus up, so that its return is heard.
    void pause(boolean abandonFocus) {
        // Stopped stays Stopped. The focus is still given up when asked, whatever the state.
        if(state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
            updatePlayback();
        }
        if(abandonFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if(state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if(state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * The player is released first, so updatePlayback finds no controller and only removes the
     * notification. stopSelf ends the started service, but a still-bound screen keeps the instance
     * alive.
     */
    void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        updatePlayback();
        abandonAudioFocus();
        stopSelf();
    }

    void next() {
        // Passing MANUAL lets the playlist tell a user's skip from the end of a track. When next
        // returns false, the current track goes on.
        if(playlist != null && playlist.next(Playlist.AddTrigger.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    void previous() {
        if(playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    void skip() {
        if(controller != null && controller.isSupported(PlayerController.PlayerCommand.SEEK_TO)) {
            // Example: at 55000 ms of 60000 the target is min(65000, 60000) = 60000, the end of
            // the track.
            controller.seekTo(Math.min(controller.getCurrentPosition() + SEEK_INTERVAL, controller.getDuration()));
        }
    }

    void rewind() {
        if(controller != null && controller.isSupported(PlayerController.PlayerCommand.SEEK_TO)) {
            // Example: at 4000 ms the target is max(-6000, 0) = 0, the start.
            controller.seekTo(Math.max(controller.getCurrentPosition() - SEEK_INTERVAL, 0));
        }
    }

    void requestAudioFocus() {
        // Ducking counts as not Focused, so it asks again. A refused request leaves focusState as
        // it was, and updatePlayback then pauses.
        if(focusState != FocusState.Focused && audioFocus != null) {
            if(audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        }
    }

    private void abandonAudioFocus() {
        if(audioFocus != null) {
            audioFocus.abandonFocus();
        }
        // Reset even without a helper, so the next Playing asks for the focus afresh.
        focusState = FocusState.NoFocus;
    }

    void setState(PlaybackState newState) {
        // Setting the same state sends nothing. PLAYER_TYPE is read at the moment of the change.
        // Example: playItem's Preparing for a web item already has its controller and reports 2,
        // while the Stopped after releasePlayer reports 1.
        if(state != newState) {
            state = newState;
            Intent intent = broadcast(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, isStreaming() ? getStreamPlayerType() : getLocalPlayerType());
            sendBroadcast(intent);
        }
    }

    // The now-playing text, shown in the notification while playing.
    void setNotificationText(String text) {
        // The text is broadcast even when unchanged. The notification is rebuilt only while
        // Playing; otherwise the next updatePlayback into Playing builds it with this text.
        nowPlayingText = text;
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        if(state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    // Brings the player and the notification in line with the state. Playing asks for audio focus
    // first and pauses without it.
    void updatePlayback() {
        // Example: focus refused leaves NoFocus, so the state becomes Paused, the second test
        // fails and the else branch pauses the player and drops the notification. Playback never
        // starts without the focus.
        if(state == PlaybackState.Playing) {
            requestAudioFocus();
            if(focusState == FocusState.NoFocus) {
                setState(PlaybackState.Paused);
            }
        }

        if(state == PlaybackState.Playing) {
            // Without START support the player is not started, but the notification still goes up.
            if(controller != null && controller.isSupported(PlayerController.PlayerCommand.START)) {
                // The volume follows the focus kept so far, so a track resumed while ducked starts
                // at 0.2.
                controller.setVolume(focusState == FocusState.Ducking ? DUCK_VOLUME : 1f);
                controller.start();
                onPlaybackStart();
            }
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // A Stopped state skips the pause call and only removes the notification.
            if(state == PlaybackState.Paused && controller != null
                    && controller.isSupported(PlayerController.PlayerCommand.PAUSE)) {
                controller.pause();
                onPlaybackPause();
            }
            stopForeground(true);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // seekTo applies only with SEEK_TO support. Zeroing afterwards makes the next track start
        // at its beginning.
        if(startPosition > 0) {
            seekTo(startPosition);
        }
        startPosition = 0;
        // A pause while preparing keeps the track paused.
        if(state == PlaybackState.Preparing) {
            setState(PlaybackState.Playing);
        }
        updatePlayback();
    }

    // The end of a track moves on by the repeat mode.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the playlist moves on, while currentItem still names the finished
        // track.
        onPlaybackEnd();
        // When the playlist has no next track, stop releases everything and stops the service.
        if(playlist != null && playlist.next(Playlist.AddTrigger.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // This reports every completed seek: those from skip, rewind, seekTo and a start position.
        sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Playback resumes only when a passing loss set resumePlayback and nothing has moved the
        // state off Paused since then.
        if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if(controller != null) {
                controller.setVolume(1f);
            }
            if(resumePlayback && state == PlaybackState.Paused) {
                resumePlayback = false;
                setState(PlaybackState.Playing);
                updatePlayback();
            }
        } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Only the volume drops; the state stays as it is.
            focusState = FocusState.Ducking;
            if(controller != null) {
                controller.setVolume(DUCK_VOLUME);
            }
        } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // A track already Paused before the loss gets false here, so the focus's return does
            // not start it.
            resumePlayback = state == PlaybackState.Playing || state == PlaybackState.Preparing;
            // The focus is kept asked for, so that its return is heard.
            pause(false);
            // Set after pause so that the next updatePlayback into Playing asks for the focus
            // again.
            focusState = FocusState.NoFocus;
        } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A lasting loss never resumes by itself, and pause(true) gives the focus up.
            resumePlayback = false;
            pause(true);
        }
    }

    // Loads the track into a new player and prepares it; it plays once prepared.
    private void playItem(AudioItem item) {
        // Releasing first keeps a single player alive. currentItem is set before
        // setNotificationText so that getTrackTitle reads the new track.
        releasePlayer();
        currentItem = item;

        MediaPlayer player = new MediaPlayer();
        // A wrapper rather than this service: it marks the controller prepared and reports the
        // duration before the shared onPrepared runs.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.setPrepared();
                onMetadata("duration", controller.getDuration());
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The controller exists before the data source is set, so a failure below is cleaned up by
        // fail through releasePlayer.
        controller = new PlayerController(player, item.type.isLiveStream());

        setNotificationText(getTrackTitle());
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        try {
            if(item.isAsset()) {
                String path = item.uri;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder the
                // uri is used as it is.
                if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + '/' + path;
                }
                // openFd throws for a compressed asset, and that IOException ends in fail.
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch(IOException | RuntimeException e) {
            fail();
            return;
        }
        // The order is hook, then the Preparing broadcast, then the asynchronous prepare;
        // onPrepared arrives later on the player's callback.
        onSourceChanged(item.uri);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    // The track cannot be played: the player goes, and ERROR tells why.
    private void fail() {
        // Releasing before the state change makes STATE_CHANGED report the local player type.
        releasePlayer();
        setState(PlaybackState.Stopped);
        updatePlayback();
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_error_cannot_play, getTrackTitle())));
    }

    private void releasePlayer() {
        // Calling this twice is harmless: the second call finds null and does nothing.
        if(controller != null) {
            controller.release();
            controller = null;
            onReleased();
        }
    }

    private Notification buildNotification() {
        // An ongoing notification with no content intent or actions; it only shows the text.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // The category lets receivers whose filters list CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
