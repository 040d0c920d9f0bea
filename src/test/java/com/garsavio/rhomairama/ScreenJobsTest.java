/*
 * Tests of the jobs all audio screens share, run once for each of the five screen activities. Each
 * test gets a fresh ScreenTestHelper, which provides the application, the launched screen, the
 * bound playback service, a local server and helpers that open screens, run and relay the playlist
 * manager's work, tap views and pick context menu entries; tearDown closes it. The tests act
 * through the screen's views and menus, then check the views, the service, the shared preferences
 * and Robolectric's shadows. The constants give the positions of fixed rows in each screen's list.
 */
package com.garsavio.rhomairama;

import static com.garsavio.rhomairama.ScreenTestHelper.assertDialogText;
import static com.garsavio.rhomairama.ScreenTestHelper.dialog;
import static com.garsavio.rhomairama.ScreenTestHelper.idle;
import static com.garsavio.rhomairama.ScreenTestHelper.waitFor;
import static com.garsavio.rhomairama.ScreenTestHelper.waitForTrackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;
import android.view.View;
import android.view.MotionEvent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs every audio screen does alike, on each screen of the list: it opens with its playlist
 * expanded from the feed (or loaded when saved) and its controls, refresh, a tap plays, the buttons,
 * the options menu, shuffle and repeat, track info, set as ringtone, notification or alarm sound,
 * share, rotation. Each screen lists the app's asset chime.wav, the server's files/tune.wav, its stream
 * and its feed, in that order; the titles and descriptions are its own resource arrays'.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Row positions in the list; position 3 holds the feed, which expanding replaces with the
     * server's tune track.
     */
    private static final int CHIME = 0;
    private static final int TUNE = 1;
    private static final int STREAM = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio260785.class},
                {Audio260790.class},
                {Audio260800.class},
                {Audio260809.class},
                {Audio260817.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Built in setUp and closed in tearDown, so no screen, service or server outlives a test.
     */
    private ScreenTestHelper h;

    public ScreenJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        h = new ScreenTestHelper();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private SharedPreferences modes() {
        // The shuffle and repeat modes are stored in this file, under one name for every screen,
        // so a screen opened later finds them.
        return h.app.getSharedPreferences("com.garsavio.rhomairama.AudioActivity", 0);
    }

    private ColorFilter indicator(int id) {
        // The indicators show their mode only through the color filter, so tests compare filters.
        return ((ImageView) h.screen.findViewById(id)).getColorFilter();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private String[] trackArray(String name) {
        // Looks up the array named after the screen, such as Audio260785_track_titles, so each
        // screen is checked against its own resources.
        return h.app.getResources().getStringArray(h.app.getResources().getIdentifier(
                screenClass.getSimpleName() + "_track_" + name, "array", h.app.getPackageName()));
    }

    @Test
    public void opensWithItsTitleItsTracksExpandedFromTheFeedAndTheControls() {
        AppCompatActivity screen = (AppCompatActivity) h.launch(screenClass);
        // Each screen's action bar title comes from the string named <screen>_activity_title.
        assertEquals(h.app.getString(h.app.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title",
                "string", h.app.getPackageName())), screen.getSupportActionBar().getTitle());
        assertTrue(screen.getSupportActionBar().isShowing());
        // No saved playlist yet: the manager expands the feed while the refresh action spins.
        assertTrue(h.runNextService());
        assertTrue(h.refreshing());
        // Until the manager's result is relayed back, the list shows nothing.
        assertEquals(0, h.list().getChildCount());
        // Relaying delivers the manager's broadcasts to the screen, which fills the list and stops
        // the spinner.
        h.relay();
        assertFalse(h.refreshing());

        // Its three tracks, then the feed's one track in place of the feed.
        assertEquals(4, h.list().getAdapter().getItemCount());
        String[] titles = trackArray("titles");
        String[] descriptions = trackArray("descriptions");
        // The feed row is replaced by the served file, so its expected title and description are
        // the file's name and file name.
        titles[3] = "tune";
        descriptions[3] = "tune.wav";
        for (int i = 0; i < 4; i++) {
            assertTrue(h.row(i).isShown());
            assertEquals(titles[i], ScreenTestHelper.text(h.row(i), R.id.row_title));
            assertEquals(descriptions[i], ScreenTestHelper.text(h.row(i), R.id.row_description));
        }
        assertEquals(h.tune, h.item(3).uri);
        // -1 means no row is marked as the current track.
        h.assertCurrentRow(-1);
        // The expanded playlist was saved to a file named after the screen.
        assertTrue(new File(h.app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").isFile());

        for (int id : new int[] {R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        // Pause stays hidden while nothing is playing.
        assertFalse(screen.findViewById(R.id.pause).isShown());
        // The bound service is handed the screen's playlist, not yet playing.
        assertEquals(4, h.service.getPlaylist().size());
        assertTrue(h.service.isStopped());
    }

    @Test
    public void aScreenOpenedAgainLoadsTheSavedPlaylistAndRefreshExpandsItAgain() {
        h.open(screenClass);
        // Cleared so that only the services started by the second open are examined.
        h.started.clear();
        h.open(screenClass);
        // The saved playlist came: nothing was expanded.
        String manager = "com.garsavio.rhomairama." + screenClass.getSimpleName() + ".PlaylistManager.action.";
        List<String> started = new ArrayList<>();
        for (Intent intent : h.started) {
            started.add(intent.getAction().replace(manager, ""));
        }
        // The message shows the started jobs when the check fails.
        assertTrue(started.toString(), started.contains("LOAD") && !started.contains("EXPAND"));
        assertFalse(h.refreshing());
        assertEquals(4, h.list().getAdapter().getItemCount());

        h.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(h.refreshing());
        // peek looks at the EXPAND without consuming it, so relay can still run it.
        assertEquals(manager + "EXPAND", shadowOf(h.app).peekNextStartedService().getAction());
        h.relay();
        assertFalse(h.refreshing());
        assertEquals(4, h.list().getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        h.open(screenClass);
        assertTrue(h.row(TUNE).performClick());
        // The tap asks the service to play; relay passes the service's news back so the controls
        // update.
        h.relay();

        h.assertPlaying(h.tune);
        assertEquals(h.item(TUNE).title, h.service.getCurrentItem().title);
        h.assertCurrentRow(TUNE);
        assertEquals(h.item(TUNE).title, h.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The bar counts milliseconds; the served tune is a minute long.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", h.text(R.id.time_total));
        assertEquals("0:00", h.text(R.id.time_current));

        // Dragging the thumb to three quarters of the bar seeks there.
        int y = seekBar.getHeight() / 2;
        // The touch goes down at the start of the track, moves to the middle, and lifts at three
        // quarters of the track width between the paddings. For example, with a width of 400 and
        // 20 of padding on each side, the last x is 20 + 360 * 3 / 4 = 290.
        int[] xs = {seekBar.getPaddingLeft(), seekBar.getWidth() / 2,
                seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 3 / 4};
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + i, actions[i], xs[i], y, 0));
        }
        idle();
        // Converting pixels to progress rounds, so the position is allowed 1 second of slack.
        assertEquals(45000, seekBar.getProgress(), 1000);
        // The seek reached the service, within 100 ms of the bar.
        assertEquals(seekBar.getProgress(), h.service.getCurrentPosition(), 100);
        assertEquals(TimeFormat.format(seekBar.getProgress()), h.text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheTimeBlinksWhilePaused() {
        h.open(screenClass);
        // No track is current yet: play starts the first.
        h.tap(R.id.play);
        h.assertPlaying(h.chime);
        h.assertCurrentRow(CHIME);
        // The service's MediaPlayer shadow shows whether pause and play really reached the player.
        ShadowMediaPlayer player = shadowOf(h.service.controller.player);

        h.tap(R.id.pause);
        assertTrue(h.service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(h.screen.findViewById(R.id.play).isShown());
        View time = h.screen.findViewById(R.id.time_current);
        // While paused, the time starts hidden and toggles every 500 ms: hidden, shown, hidden.
        for (int i = 0; i < 3; i++) {
            assertEquals(i % 2 == 0 ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
            ScreenTestHelper.wait(500);
        }

        h.tap(R.id.play);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        h.assertPlaying(h.chime);
        // Once playing again, the blink stops and the time stays visible.
        ScreenTestHelper.wait(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        h.tap(R.id.next);
        h.assertPlaying(h.tune);
        h.assertCurrentRow(TUNE);
        // Going back twice from row 1 passes row 0 and wraps around to the last row, the feed's
        // tune.
        h.tap(R.id.prev);
        h.tap(R.id.prev);
        assertEquals("tune", h.service.getCurrentItem().title);
        h.assertCurrentRow(3);

        // While the service plays another list, previous and next only move the selection.
        Playlist other = new Playlist.Builder("other", "Other")
                .addTracks(new String[] {"chime.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build();
        // The service now plays a list that is not this screen's.
        h.service.setPlaylist(other);
        AudioItem playing = h.service.getCurrentItem();
        // From row 3, next wraps around to row 0; then previous twice goes to 3 and then to 2.
        h.tap(R.id.next);
        h.assertCurrentRow(CHIME);
        h.tap(R.id.prev);
        h.tap(R.id.prev);
        h.assertCurrentRow(STREAM);
        // No service was started and the playing item did not change, so only the selection moved.
        assertNull(shadowOf(h.app).getNextStartedService());
        assertSame(playing, h.service.getCurrentItem());
    }

    @Test
    public void theOptionsMenuSharesGoesToTheCurrentTrackAndStops() {
        h.open(screenClass);
        assertTrue(h.row(TUNE).performClick());
        h.relay();

        h.menu(R.id.share);
        Intent send = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the listening_to string formatted with the title, a space, then the
        // track's URI.
        assertEquals(h.app.getString(R.string.listening_to, h.item(TUNE).title) + " " + h.tune, send.getStringExtra(Intent.EXTRA_TEXT));

        h.menu(R.id.goto_current_track);
        assertToast(h.app.getString(R.string.no_current_track));

        h.menu(R.id.stop);
        // Stop halts the service and brings back the play button.
        assertTrue(h.service.isStopped());
        assertTrue(h.screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeToastItKeepItAndHandItToTheService() {
        h.open(screenClass);
        // The filter in the off state, kept to check later that the indicator returns to it.
        ColorFilter off = indicator(R.id.indicator_shuffle);
        h.tap(R.id.indicator_shuffle);
        assertToast(h.app.getString(R.string.audio_shuffle_is_on));
        assertNotEquals(off, indicator(R.id.indicator_shuffle));
        // The mode is stored as its enum name.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
        assertTrue(h.menu().findItem(R.id.shuffle_mode_on).isChecked());

        // From the starting mode, one tap repeats the current song and the next repeats all of
        // them.
        h.tap(R.id.indicator_repeat);
        assertToast(h.app.getString(R.string.repeating_current_song));
        h.tap(R.id.indicator_repeat);
        assertToast(h.app.getString(R.string.repeating_all_songs));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service.getRepeatMode());

        // The menu sets both modes directly instead of cycling through them.
        h.menu(R.id.shuffle_mode_off);
        h.menu(R.id.repeat_mode_single);
        assertEquals(off, indicator(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.service.getRepeatMode());

        // A screen opened afterwards has the modes.
        h.open(screenClass);
        assertTrue(h.menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(h.menu().findItem(R.id.repeat_mode_single).isChecked());
        // The reopened screen starts from the stored ONE_TRACK, so one tap moves it to all songs.
        h.tap(R.id.indicator_repeat);
        assertToast(h.app.getString(R.string.repeating_all_songs));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTagsOfAFileAndOfAnAsset() throws Exception {
        h.open(screenClass);
        // The socket opened by listen() stays open during the fetch and is closed by
        // try-with-resources afterwards.
        try (Socket listener = h.listen()) {
            h.pickContextMenu(STREAM, R.string.audio_context_menu_track_info);
            assertTrue(dialog() instanceof ProgressDialog);
            waitForTrackInfo();
        }
        String separator = System.getProperty("line.separator");
        // The stream's title, a blank line, then the tune title reported by the host, joined with
        // the platform's line separator.
        assertDialogText(R.id.title_text, h.item(STREAM).title + separator + separator + "tune");
        String status = ((android.widget.TextView) dialog().findViewById(R.id.shoutcast_text)).getText().toString();
        // Each status figure is formatted with its resource string, and the dialog must contain
        // every one.
        for (String figure : new String[] {h.app.getString(R.string.metadata_status_online),
                h.app.getString(R.string.metadata_current_listeners, 1, 1), h.app.getString(R.string.metadata_peak_listeners, 1),
                h.app.getString(R.string.metadata_max_listeners, 10), h.app.getString(R.string.metadata_bitrate, 128)}) {
            assertTrue(status + " lacks " + figure, status.contains(figure));
        }
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        h.assertTrackInfoOfAFileAndOfAnAsset();
    }

    @Test
    public void trackInfoOfAStreamWithoutItsStatusShowsTheFailureToast() throws Exception {
        h.open(screenClass);
        // The host answers without a status page.
        h.server.setStatusPage(false);
        h.contextMenu(STREAM, R.string.audio_context_menu_track_info);
        // The progress dialog closes when the fetch fails.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertToast(h.app.getString(R.string.unable_to_get_track_info));

        // Asked again, it shows what it knows at once, without asking the host.
        h.contextMenu(STREAM, R.string.audio_context_menu_track_info);
        assertTrue(dialog() instanceof AlertDialog);
        assertDialogText(R.id.title_text, h.item(STREAM).title);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        h.open(screenClass);
        // The fetch waits until the dialog is cancelled.
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run, so the fetch can only finish after the
        // cancel.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        h.pickContextMenu(TUNE, R.string.audio_context_menu_track_info);
        ProgressDialog progress = (ProgressDialog) dialog();
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        // The held fetch runs to its end only after the dialog was cancelled.
        background.forEach(Runnable::run);
        idle();
        // The result is dropped: no new dialog and no toast follow.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The user's answer on the system's screen that lets this app change system settings; the device has storage. */
    private void allowWriteSettings(boolean allowed) {
        // Storage is mounted so that the sound can be copied into a public directory.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The app op for write settings stands for the user's answer: allowed, or errored when
        // refused.
        shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), h.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private File soundFile(int type, String name) {
        // The alarm and notification types map to their public directories; every other type goes
        // to ringtones.
        return new File(android.os.Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? android.os.Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? android.os.Environment.DIRECTORY_NOTIFICATIONS
                        : android.os.Environment.DIRECTORY_RINGTONES), name);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheSound() throws Exception {
        h.open(screenClass);
        ShadowActivity screen = shadowOf(h.screen);
        // Refused at first, so the screen explains why before opening the system settings.
        allowWriteSettings(false);
        h.contextMenu(TUNE, R.string.audio_context_menu_ringtone);
        // The reason, then the system's settings screen for this app.
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen opens for this package.
        assertEquals("package:" + h.app.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(true);
        // Permission is granted before the result comes back, so the screen goes on to ask for
        // storage.
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();

        // The storage permission, refused once: nothing is set.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(h.answerPermissions(false)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));

        // Asked again and granted.
        h.contextMenu(TUNE, R.string.audio_context_menu_ringtone);
        // Granted this time, the file is copied under its own name and becomes the default
        // ringtone.
        h.answerPermissions(true);
        idle();
        File ringtone = soundFile(RingtoneManager.TYPE_RINGTONE, "tune.wav");
        assertTrue(ringtone.isFile());
        assertEquals(Uri.fromFile(ringtone), RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
        assertToast(h.app.getString(R.string.sound_set));
    }

    @Test
    public void setAsNotificationOrAlarmSoundOnceAllowedAndALiveStreamIsRefused() throws Exception {
        h.open(screenClass);
        allowWriteSettings(true);
        // Both permissions are given in advance, so neither pick shows a dialog.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.contextMenu(CHIME, R.string.audio_context_menu_notification_sound);
        // The chime is an asset and the tune a downloaded file; each is copied to its type's
        // directory under its own name.
        h.contextMenu(TUNE, R.string.audio_context_menu_alarm_sound);
        idle();
        assertEquals(Uri.fromFile(soundFile(RingtoneManager.TYPE_NOTIFICATION, "chime.wav")),
                RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Uri.fromFile(soundFile(RingtoneManager.TYPE_ALARM, "tune.wav")),
                RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
        assertToast(h.app.getString(R.string.sound_set));

        h.contextMenu(STREAM, R.string.audio_context_menu_ringtone);
        // A live stream cannot be a sound: the toast names the ringtone and no service starts.
        assertToast(h.app.getString(R.string.unable_to_set_live_stream, h.app.getString(R.string.ringtone)));
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTracksText() {
        h.open(screenClass);
        h.contextMenu(TUNE, R.string.audio_context_menu_share);
        Intent send = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The track is shared as plain text containing its title and URI.
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(h.item(TUNE).title) && text.contains(h.tune));
    }

    @Test
    public void rotationBringsBackTheTrackInfoAndTheCurrentTrack() throws Exception {
        h.open(screenClass);
        assertTrue(h.row(TUNE).performClick());
        h.relay();
        h.contextMenu(TUNE, R.string.audio_context_menu_track_info);
        // The info dialog is showing before the turn, so it has to come back afterwards.
        waitForTrackInfo();

        // Rotation recreates the screen, which restores the dialog from its saved state instead of
        // fetching again.
        h.rotate();
        assertTrue(dialog() instanceof AlertDialog);
        assertDialogText(R.id.title_text, h.item(TUNE).title);
        assertDialogText(R.id.description_text, h.item(TUNE).description);
        // No second fetch: the progress dialog does not come back.
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The row of the playing track stays activated, and the controls still show it playing.
        assertTrue(h.row(TUNE).isActivated());
        assertEquals(h.item(TUNE).title, h.text(R.id.track_title));
        assertTrue(h.service.isPlaying());
        assertTrue(h.screen.findViewById(R.id.pause).isShown());
    }

    @Test
    public void rotationWhileGettingAnAssetsTrackInfoBringsBackTheDialogAndTheList() {
        h.open(screenClass);
        // The tags are read once the device has turned, before the saved playlist is back.
        List<Runnable> background = new ArrayList<>();
        // Tasks are held, so the tag read is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        h.pickContextMenu(CHIME, R.string.audio_context_menu_track_info);
        assertTrue(dialog() instanceof ProgressDialog);

        h.rotate();
        // The recreated screen shows the progress dialog again and already has its four rows.
        assertTrue(dialog() instanceof ProgressDialog);
        assertEquals(4, h.list().getAdapter().getItemCount());
        // Running a task may queue more, so the loop takes tasks in order until none remain.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        waitForTrackInfo();
        assertDialogText(R.id.title_text, h.item(CHIME).title);
        assertDialogText(R.id.description_text, h.item(CHIME).description);
    }
}
