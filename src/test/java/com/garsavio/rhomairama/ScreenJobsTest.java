package com.garsavio.rhomairama;

import static com.garsavio.rhomairama.ScreenTestHelper.assertDialogText;
import static com.garsavio.rhomairama.ScreenTestHelper.dialog;
import static com.garsavio.rhomairama.ScreenTestHelper.idle;
import static com.garsavio.rhomairama.ScreenTestHelper.waitFor;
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs every audio screen does alike, on each screen of the list: shuffle and repeat, track info,
 * set as ringtone, notification or alarm sound, share, rotation. Each screen lists the app's asset
 * chime.wav, the server's files/tune.wav and its stream first, in that order.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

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
    private ScreenTestHelper h;

    public ScreenJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        h = new ScreenTestHelper();
        h.open(screenClass);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) h.list().getAdapter()).getItem(position);
    }

    private SharedPreferences modes() {
        return h.app.getSharedPreferences("com.garsavio.rhomairama.AudioActivity", 0);
    }

    private ColorFilter indicator(int id) {
        return ((ImageView) h.screen.findViewById(id)).getColorFilter();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the track info dialog, the one that shows what was fetched. */
    private static void waitForTrackInfo() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeToastItKeepItAndHandItToTheService() {
        ColorFilter off = indicator(R.id.indicator_shuffle);
        h.tap(R.id.indicator_shuffle);
        assertToast(h.app.getString(R.string.audio_shuffle_is_on));
        assertNotEquals(off, indicator(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
        assertTrue(h.menu().findItem(R.id.shuffle_mode_on).isChecked());

        h.tap(R.id.indicator_repeat);
        assertToast(h.app.getString(R.string.repeating_current_song));
        h.tap(R.id.indicator_repeat);
        assertToast(h.app.getString(R.string.repeating_all_songs));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service.getRepeatMode());

        h.menu(R.id.shuffle_mode_off);
        h.menu(R.id.repeat_mode_single);
        assertEquals(off, indicator(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.service.getRepeatMode());

        // A screen opened afterwards has the modes.
        h.open(screenClass);
        assertTrue(h.menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(h.menu().findItem(R.id.repeat_mode_single).isChecked());
        h.tap(R.id.indicator_repeat);
        assertToast(h.app.getString(R.string.repeating_all_songs));
    }

    /** One listener of the server's stream, once its first bytes have come. */
    private Socket listen() throws Exception {
        Socket socket = new Socket("127.0.0.1", Uri.parse(h.stream).getPort());
        OutputStream out = socket.getOutputStream();
        out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        assertTrue(in.read() != -1);
        return socket;
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTagsOfAFileAndOfAnAsset() throws Exception {
        try (Socket listener = listen()) {
            h.pickContextMenu(STREAM, R.string.audio_context_menu_track_info);
            assertTrue(dialog() instanceof ProgressDialog);
            waitForTrackInfo();
        }
        String separator = System.getProperty("line.separator");
        assertDialogText(R.id.title_text, item(STREAM).title + separator + separator + "tune");
        String status = ((android.widget.TextView) dialog().findViewById(R.id.shoutcast_text)).getText().toString();
        for (String figure : new String[] {h.app.getString(R.string.metadata_status_online),
                h.app.getString(R.string.metadata_current_listeners, 1, 1), h.app.getString(R.string.metadata_peak_listeners, 1),
                h.app.getString(R.string.metadata_max_listeners, 10), h.app.getString(R.string.metadata_bitrate, 128)}) {
            assertTrue(status + " lacks " + figure, status.contains(figure));
        }
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String[][] tags = {{h.tune, "Rhoma Irama", "Begadang", "1978"}, {h.chime, "Elvy Sukaesih", "Mandi Madu", "1975"}};
        int[] rows = {TUNE, CHIME};
        for (int i = 0; i < 2; i++) {
            DataSource source = DataSource.toDataSource(tags[i][0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[i][1]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[i][2]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[i][3]);
            h.contextMenu(rows[i], R.string.audio_context_menu_track_info);
            waitForTrackInfo();
            assertDialogText(R.id.title_text, item(rows[i]).title);
            assertDialogText(R.id.artist_text, tags[i][1]);
            assertDialogText(R.id.album_text, tags[i][2]);
            assertDialogText(R.id.year_text, tags[i][3]);
            assertDialogText(R.id.description_text, item(rows[i]).description);
            ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void trackInfoOfAStreamWithoutItsStatusShowsTheFailureToast() throws Exception {
        // The host answers without a status page.
        h.server.setStatusPage(false);
        h.contextMenu(STREAM, R.string.audio_context_menu_track_info);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertToast(h.app.getString(R.string.unable_to_get_track_info));

        // Asked again, it shows what it knows at once, without asking the host.
        h.contextMenu(STREAM, R.string.audio_context_menu_track_info);
        assertTrue(dialog() instanceof AlertDialog);
        assertDialogText(R.id.title_text, item(STREAM).title);

    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // The fetch waits until the dialog is cancelled.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        h.pickContextMenu(TUNE, R.string.audio_context_menu_track_info);
        ProgressDialog progress = (ProgressDialog) dialog();
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        background.forEach(Runnable::run);
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The user's answer on the system's screen that lets this app change system settings; the device has storage. */
    private void allowWriteSettings(boolean allowed) {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), h.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private File soundFile(int type, String name) {
        return new File(android.os.Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? android.os.Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? android.os.Environment.DIRECTORY_NOTIFICATIONS
                        : android.os.Environment.DIRECTORY_RINGTONES), name);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheSound() throws Exception {
        ShadowActivity screen = shadowOf(h.screen);
        allowWriteSettings(false);
        h.contextMenu(TUNE, R.string.audio_context_menu_ringtone);
        // The reason, then the system's settings screen for this app.
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + h.app.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(true);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();

        // The storage permission, refused once: nothing is set.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(h.answerPermissions(false)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));

        // Asked again and granted.
        h.contextMenu(TUNE, R.string.audio_context_menu_ringtone);
        h.answerPermissions(true);
        idle();
        File ringtone = soundFile(RingtoneManager.TYPE_RINGTONE, "tune.wav");
        assertTrue(ringtone.isFile());
        assertEquals(Uri.fromFile(ringtone), RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
        assertToast(h.app.getString(R.string.sound_set));
    }

    @Test
    public void setAsNotificationOrAlarmSoundOnceAllowedAndALiveStreamIsRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.contextMenu(CHIME, R.string.audio_context_menu_notification_sound);
        h.contextMenu(TUNE, R.string.audio_context_menu_alarm_sound);
        idle();
        assertEquals(Uri.fromFile(soundFile(RingtoneManager.TYPE_NOTIFICATION, "chime.wav")),
                RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Uri.fromFile(soundFile(RingtoneManager.TYPE_ALARM, "tune.wav")),
                RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
        assertToast(h.app.getString(R.string.sound_set));

        h.contextMenu(STREAM, R.string.audio_context_menu_ringtone);
        assertToast(h.app.getString(R.string.unable_to_set_live_stream, h.app.getString(R.string.ringtone)));
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTracksText() {
        h.contextMenu(TUNE, R.string.audio_context_menu_share);
        Intent send = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(item(TUNE).title) && text.contains(h.tune));
    }

    @Test
    public void rotationBringsBackTheTrackInfoAndTheCurrentTrack() throws Exception {
        assertTrue(h.row(TUNE).performClick());
        h.relay();
        h.contextMenu(TUNE, R.string.audio_context_menu_track_info);
        waitForTrackInfo();

        h.rotate();
        assertTrue(dialog() instanceof AlertDialog);
        assertDialogText(R.id.title_text, item(TUNE).title);
        assertDialogText(R.id.description_text, item(TUNE).description);
        // No second fetch: the progress dialog does not come back.
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertTrue(h.row(TUNE).isActivated());
        assertEquals(item(TUNE).title, h.text(R.id.track_title));
        assertTrue(h.service.isPlaying());
        assertTrue(h.screen.findViewById(R.id.pause).isShown());
    }
}
