/*
 * Robolectric tests of AudioService and SoundboardService played through ShadowMediaPlayer. setUp
 * registers a 60 s media info for every source the tests play and an IOException for one path.
 * bind creates a service and takes the instance from its binder. send delivers action intents
 * through onStartCommand and idles the main looper. The assertions then read the shadow player's
 * state and data source, the broadcasts the service sent, the foreground notification and the
 * audio focus requests.
 */
package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.garsavio.rhomairama.";
    private static final String ADDRESS = "https://example.org/talk.mp3";
    private static final String STREAM = "http://example.org/radio";
    /**
     * Registered in setUp to throw on setDataSource.
     */
    private static final String BAD = "/nowhere/bad.mp3";

    private Application app;
    /**
     * A path under the app's files folder; it is never created, because the shadow player only
     * matches the path.
     */
    private String file;
    /**
     * The name the descriptor transform gives chime.wav's descriptor.
     */
    private String asset;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        file = app.getFilesDir() + "/song.mp3";
        // The host's part: the media the player is given. An asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // try-with-resources closes the descriptor; only its start offset is kept.
        try (AssetFileDescriptor afd = app.getAssets().openFd("chime.wav")) {
            asset = "asset@" + afd.getStartOffset();
        }
        // Every playable source lasts 60000 ms and prepares with no delay; /0 to /5 are used by
        // the shuffle test.
        for (String source : new String[] {asset, file, ADDRESS, STREAM, "/0", "/1", "/2", "/3", "/4", "/5"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(60000, 0));
        }
        // setDataSource on this path throws the IOException, which the service must report as an
        // error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("no such file"));
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform and registered sources so they do not leak into other
        // tests.
        DataSource.reset();
    }

    private static Playlist playlist(String... uriAndType) {
        // Arguments come in pairs of uri and type, so 6 arguments give 3 tracks; an odd trailing
        // argument is dropped by the integer division.
        int n = uriAndType.length / 2;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = uriAndType[2 * i];
            titles[i] = "Track " + i;
            types[i] = uriAndType[2 * i + 1];
        }
        // The titles double as descriptions, each "Track i".
        Playlist playlist = new Playlist.Builder("list", "List").addTracks(files, titles, titles, types).build();
        return playlist;
    }

    private Playlist threeTracks() {
        // An asset, a local file and a remote address, at indices 0, 1 and 2.
        return playlist("chime.wav", "ASSET", file, "FILE", ADDRESS, "FILE");
    }

    // Bound as the screens bind it, and handed the playlist.
    private <T extends AudioService> T bind(Class<T> type, Playlist playlist) {
        // PLAYER_TYPE 0, as the screens send it when they bind.
        Intent intent = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0);
        Service created = Robolectric.buildService(type, intent).create().get();
        // onBind returns a ServiceBinder whose serviceReference holds the service; the cast checks
        // that it is the requested subclass.
        T service = type.cast(((ServiceBinder<?>) created.onBind(intent)).serviceReference.get());
        service.setPlaylist(playlist);
        return service;
    }

    private static void send(AudioService service, String action, Integer trackIndex, String url) {
        Intent intent = new Intent(action, null, service, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex.intValue());
        }
        if (url != null) {
            intent.putExtra(P + "extra.FROM_URI", url);
        }
        // Every handled command returns START_NOT_STICKY, soundboard ones included.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        idle();
    }

    private static void send(AudioService service, String action) {
        send(service, action, null, null);
    }

    private static void play(AudioService service, int trackIndex) {
        // The play action comes from the service itself, so SoundboardService gets its own action
        // rather than the base one.
        send(service, service.getPlayAction(), trackIndex, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowMediaPlayer player(AudioService service) {
        return shadowOf(service.controller.player);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                // Each matching broadcast must carry CATEGORY_DEFAULT; this is checked on every
                // match.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * The STATE extra of each STATE_CHANGED in order, e.g. [Preparing, Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts("STATE_CHANGED")) {
            states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playPreparesAndPlaysTheTrackFromItsAssetFileOrAddress() {
        Playlist list = threeTracks();
        AudioService service = bind(AudioService.class, list);
        String[] sources = {asset, file, ADDRESS};
        for (int i = 0; i < 3; i++) {
            play(service, i);
            // The asset reaches the player as asset@offset through the transform; the file and the
            // address arrive as their own strings.
            assertEquals(DataSource.toDataSource(sources[i]), player(service).getDataSource());
            assertEquals(State.STARTED, player(service).getState());
            assertTrue(service.isPlaying() && service.isPrepared());
            assertEquals(i, list.getCurrentIndex());
            assertEquals("Track " + i, service.getCurrentItem().title);
            // Only the remote address counts as streaming, even though its type is FILE.
            assertEquals(i == 2, service.isStreaming());
        }
    }

    @Test
    public void playBroadcastsTheStatesAndTextAndPlaysInTheForegroundWithFocus() {
        AudioService service = bind(AudioService.class, threeTracks());
        play(service, 1);

        assertEquals(1, broadcasts("TRACK_CHANGED").size());
        assertEquals("Track 1", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Track 1", service.getNowPlayingText());
        // Exactly Preparing and then Playing, once each.
        assertEquals(List.of("Preparing", "Playing"), states());
        // The Playing broadcast carries the local player type for a track that is not a stream.
        assertEquals(service.getLocalPlayerType(), broadcasts("STATE_CHANGED").get(1).getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        // Full AUDIOFOCUS_GAIN is requested, and the service stays in the foreground with the
        // track title as notification text.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audioManager().getLastAudioFocusRequest().durationHint);

        assertEquals(60000, service.getDuration());
        service.seekTo(5000);
        idle();
        // After idling, seekTo has broadcast the new position once.
        assertEquals(5000, broadcasts("POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(5000, service.getCurrentPosition());

        // A stream has no duration and cannot seek, and reports the stream player type.
        service.setPlaylist(playlist(STREAM, "STREAM"));
        play(service, 0);
        // -1 means there is no duration; the seek is ignored, so POSITION_CHANGED stays at one
        // broadcast.
        assertEquals(-1, service.getDuration());
        service.seekTo(5000);
        idle();
        assertEquals(1, broadcasts("POSITION_CHANGED").size());
        List<Intent> changes = broadcasts("STATE_CHANGED");
        // The last state change of the stream reports the stream player type instead of the local
        // one.
        assertEquals(service.getStreamPlayerType(), changes.get(changes.size() - 1).getIntExtra(P + "extra.PLAYER_TYPE", -1));
    }

    @Test
    public void pauseResumesOnPlayAndStopReleasesThePlayer() {
        AudioService service = bind(AudioService.class, threeTracks());
        play(service, 1);
        // Kept to show that pause and resume reuse one player.
        MediaPlayer player = service.controller.player;

        send(service, service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals(State.PAUSED, shadowOf(player).getState());
        // Pausing leaves the foreground without stopping the service.
        assertTrue(shadowOf(service).isForegroundStopped());

        play(service, 1);
        assertSame(player, service.controller.player);
        assertEquals(State.STARTED, shadowOf(player).getState());

        send(service, service.getStopAction());
        assertTrue(service.isStopped());
        // Stop releases the player (END), clears the controller, makes the position -1 and has the
        // service stop itself.
        assertNull(service.controller);
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousFollowThePlaylistOrder() {
        Playlist list = threeTracks();
        AudioService service = bind(AudioService.class, list);
        // From 0, next goes to 1, previous back to 0, and a second previous wraps to 2; with the
        // first play that makes 4 TRACK_CHANGED broadcasts.
        play(service, 0);
        send(service, service.getNextAction());
        assertEquals(DataSource.toDataSource(file), player(service).getDataSource());
        send(service, service.getPreviousAction());
        send(service, service.getPreviousAction());
        assertEquals(2, list.getCurrentIndex());
        assertEquals(DataSource.toDataSource(ADDRESS), player(service).getDataSource());
        assertEquals(4, broadcasts("TRACK_CHANGED").size());

        // Shuffled, next plays each track once in the playlist's drawn order.
        Playlist shuffled = playlist("/0", "FILE", "/1", "FILE", "/2", "FILE", "/3", "FILE", "/4", "FILE", "/5", "FILE");
        // shuffle() draws the order before the playlist is handed over, so next follows that fixed
        // order.
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        service.setPlaylist(shuffled);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        play(service, 0);
        Set<String> played = new HashSet<String>();
        // Six nexts visit each of the six tracks once and wrap back to /0, the track play(0)
        // started.
        for (int i = 0; i < 6; i++) {
            played.add(service.getCurrentItem().uri);
            // At each step the service and the playlist agree on the current item.
            assertEquals(DataSource.toDataSource(shuffled.getCurrentItem().uri), player(service).getDataSource());
            send(service, service.getNextAction());
        }
        assertEquals(6, played.size());
        assertEquals("/0", service.getCurrentItem().uri);
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        Playlist list = threeTracks();
        AudioService service = bind(AudioService.class, list);

        // setRepeatMode writes through to the playlist's repeatMode.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        play(service, 1);
        MediaPlayer first = service.controller.player;
        shadowOf(first).invokeCompletionListener();
        idle();
        // Repeating one track builds a new player for the same file instead of rewinding the old
        // one.
        assertNotSame(first, service.controller.player);
        assertEquals(DataSource.toDataSource(file), player(service).getDataSource());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 2);
        player(service).invokeCompletionListener();
        idle();
        // With ALL_TRACKS, the end of the last track wraps to index 0 and keeps playing.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(service, 1);
        player(service).invokeCompletionListener();
        idle();
        // With OFF, the end of track 1 moves on to track 2; the end of the last track stops
        // playback and frees the player.
        assertEquals(DataSource.toDataSource(ADDRESS), player(service).getDataSource());
        player(service).invokeCompletionListener();
        idle();
        assertTrue(service.isStopped());
        assertNull(service.controller);
    }

    @Test
    public void aSourceThatCannotBeOpenedOrFailsBroadcastsAnError() {
        // BAD fails at setDataSource and missing.wav is an asset that does not exist; both stop
        // the service and broadcast an error that names the track title.
        AudioService service = bind(AudioService.class, playlist(BAD, "FILE", "missing.wav", "ASSET", file, "FILE"));
        for (int i = 0; i < 2; i++) {
            play(service, i);
            assertTrue(service.isStopped());
            assertNull(service.controller);
            assertEquals("Unable to play Track " + i,
                    broadcasts("ERROR").get(i).getStringExtra(P + "extra.ERROR_MESSAGE"));
        }

        play(service, 2);
        // An error from the player during playback also stops the service, which makes the third
        // ERROR.
        player(service).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(service.isStopped());
        assertEquals(3, broadcasts("ERROR").size());
    }

    @Test
    public void audioFocusGatesPlaybackAndItsChangesPauseDuckAndResume() {
        AudioService service = bind(AudioService.class, threeTracks());
        // With focus refused, the track is prepared but never started, and the service counts as
        // paused.
        audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(service, 0);
        assertTrue(service.isPaused());
        assertEquals(State.PREPARED, player(service).getState());

        audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play(service, 0);
        assertEquals(State.STARTED, player(service).getState());

        AudioManager.OnAudioFocusChangeListener listener = audioManager().getLastAudioFocusRequest().listener;
        // Ducking sets the volume to 0.2, a transient loss pauses, and regaining focus resumes at
        // full volume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player(service).getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player(service).getState());
        assertEquals(1f, player(service).getLeftVolume(), 0.001f);

        // Once a screen takes over, a returning focus no longer resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After setResumePlayback(false), a returning focus leaves playback paused.
        service.setResumePlayback(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        play(service, 0);
        // A permanent loss pauses and abandons focus with the same listener that was registered.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertSame(listener, audioManager().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void startPositionOffsetsOnlyTheNextTrack() {
        AudioService service = bind(AudioService.class, threeTracks());
        // startPosition seeks only the track played next and broadcasts that position; the
        // following track starts at 0 again.
        service.startPosition = 30000;
        play(service, 1);
        assertEquals(30000, service.getCurrentPosition());
        assertEquals(30000, broadcasts("POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        send(service, service.getNextAction());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void soundboardPlayRestartsAPlayingSoundAndUrlSkipRewindSeek() {
        SoundboardService service = bind(SoundboardService.class, threeTracks());
        play(service, 1);
        // The soundboard adds "(playing)" to the text and requests focus with duration hint 3
        // instead of AUDIOFOCUS_GAIN.
        assertEquals("Track 1 (playing)", service.getNowPlayingText());
        assertEquals(3, audioManager().getLastAudioFocusRequest().durationHint);
        MediaPlayer player = service.controller.player;

        // Advancing the looper 15 s moves the shadow player's position to 15000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        assertEquals(15000, service.getCurrentPosition());
        // Playing the track that is already playing restarts it from 0 on the same player.
        play(service, 1);
        assertSame(player, service.controller.player);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        // Each skip adds 10 s and each rewind takes 10 s off: 0, then 10000, 20000 and back to
        // 10000.
        send(service, service.getSkipAction());
        assertEquals(10000, service.getCurrentPosition());
        send(service, service.getSkipAction());
        send(service, service.getRewindAction());
        assertEquals(10000, service.getCurrentPosition());

        // URL plays the given address as a stream and shows the address as the text.
        send(service, P + "soundboard.action.URL", null, ADDRESS);
        assertEquals(DataSource.toDataSource(ADDRESS), player(service).getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(ADDRESS + " (playing)", service.getNowPlayingText());
    }

    @Test
    public void soundboardPausesAndPlaysOnlyFromTheRightStateStopsAndIgnoresTheRest() {
        SoundboardService service = bind(SoundboardService.class, threeTracks());
        // PLAY_IF_PAUSED while stopped does nothing.
        send(service, P + "soundboard.action.PLAY_IF_PAUSED", 0, null);
        assertTrue(service.isStopped());
        play(service, 0);

        send(service, P + "soundboard.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // A second PAUSE_IF_PLAYING while paused changes nothing.
        send(service, P + "soundboard.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(service, P + "soundboard.action.PLAY_IF_PAUSED");
        assertEquals(State.STARTED, player(service).getState());
        send(service, service.getPauseAction());
        assertTrue(service.isPaused());

        // A null intent is accepted and still returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        // The base audio STOP action and an unknown soundboard action are both ignored here; only
        // getStopAction stops the soundboard.
        send(service, P + "audio.action.STOP");
        send(service, "com.garsavio.rhomairama.soundboard.action.UNKNOWN");
        assertTrue(service.isPaused());

        send(service, service.getStopAction());
        assertTrue(service.isStopped());
        assertNull(service.controller);
        // The ignored commands added no states; the two resumes come from play and PLAY_IF_PAUSED.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Paused", "Stopped"), states());
    }
}
