/*
 * Robolectric tests that drive the Audio260793 screen through ScreenTestHelper, which holds the
 * stub server, the bound service and the list of started intents. Each test opens the screen and
 * acts as a user would, with taps, a drag, context menus and rotation. It then checks the list
 * rows, the music controls, the dialogs and the intents sent to the playlist manager. A fresh
 * helper is built before each test and closed after it, so no server, service or started intent
 * carries over between tests.
 */
package com.garsavio.rhomairama;

import static com.garsavio.rhomairama.ScreenTestHelper.assertDialogText;
import static com.garsavio.rhomairama.ScreenTestHelper.closeTrackInfo;
import static com.garsavio.rhomairama.ScreenTestHelper.dialog;
import static com.garsavio.rhomairama.ScreenTestHelper.idle;
import static com.garsavio.rhomairama.ScreenTestHelper.waitFor;
import static com.garsavio.rhomairama.ScreenTestHelper.waitForTrackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Audio260793 as a person uses it, through the shared screen-test helper. Its playlist: the asset
// chime.wav, the server's tune.wav and stream, then the tracks of the server's feed (its tune.wav).
@RunWith(RobolectricTestRunner.class)
public class Audio260793Test {

    /**
     * Prefix of every playlist-manager action; managerActions strips it, so an intent with this
     * prefix plus LOAD is recorded as just LOAD.
     */
    private static final String ACTION = "com.garsavio.rhomairama.Audio260793.PlaylistManager.action.";

    /**
     * Rebuilt in setUp for every test and closed in tearDown.
     */
    private ScreenTestHelper h;
    /**
     * Set by open or launch; rotate may replace the screen the helper works on, so later checks go
     * through h rather than this field where it matters.
     */
    private Audio260793 screen;

    @Before
    public void setUp() throws IOException {
        h = new ScreenTestHelper();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void open() {
        // Each call gives a new screen; openedAgain calls it twice so that the second opening
        // finds the playlist file the first one saved.
        screen = h.open(Audio260793.class);
    }

    /** The actions the screen sent its playlist manager. */
    private List<String> managerActions() {
        // Keeps the order in which the intents were started, so the list reads like [LOAD,
        // EXPAND]; any started intent outside the manager's prefix is skipped.
        List<String> actions = new ArrayList<>();
        for (Intent intent : h.started) {
            if (intent.getAction().startsWith(ACTION)) {
                actions.add(intent.getAction().substring(ACTION.length()));
            }
        }
        return actions;
    }

    @Test
    public void opensWithItsTitleItsPlaylistExpandedThroughItsManagerAndTheControls() {
        // launch rather than open, and the manager's first queued start is run by hand with
        // runNextService, so the screen can be checked both before and after relay delivers the
        // EXPAND result.
        screen = h.launch(Audio260793.class);
        assertEquals("Podcasts", screen.getSupportActionBar().getTitle());
        // No saved playlist: the manager's LOAD finds none, so it expands the feed while the refresh action spins.
        assertTrue(h.runNextService());
        assertTrue(h.refreshing());
        // Nothing is listed until relay passes on the manager's result.
        assertEquals(0, h.list().getChildCount());
        h.relay();
        assertFalse(h.refreshing());
        // LOAD comes first; EXPAND follows only because LOAD found no saved playlist.
        assertEquals("[LOAD, EXPAND]", managerActions().toString());

        // Four rows: the asset, the server's file, the stream, and the one feed track, whose title
        // stays lower case and whose description is its file name.
        String[] titles = {"Chime", "Tune", "Radio", "tune"};
        assertEquals(4, h.list().getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(h.row(i).isShown());
            assertEquals(titles[i], ScreenTestHelper.text(h.row(i), R.id.row_title));
        }
        assertEquals("tune.wav", ScreenTestHelper.text(h.row(3), R.id.row_description));
        assertEquals(h.tune, h.item(3).uri);
        // -1 means no row is marked current, since nothing has been played yet.
        h.assertCurrentRow(-1);
        // After expanding, the playlist is saved in the app's files folder under the screen's
        // name; openedAgain depends on this file.
        assertTrue(new File(h.app.getFilesDir(), "Audio260793_playlist.json").isFile());

        // In the stopped state play is shown and pause hidden; neither indicator shows on a new
        // playlist.
        for (int id : new int[] {R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        for (int id : new int[] {R.id.pause, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertFalse(screen.findViewById(id).isShown());
        }
    }

    @Test
    public void openedAgainItLoadsTheSavedPlaylistAndRefreshExpandsItAgain() {
        open();
        // Clearing started leaves only the second opening's intents: a single LOAD, because the
        // saved playlist now exists and needs no EXPAND.
        h.started.clear();
        open();
        assertEquals("[LOAD]", managerActions().toString());
        assertEquals(4, h.list().getAdapter().getItemCount());
        assertFalse(h.refreshing());

        h.started.clear();
        // Refresh from the menu expands the feed again even with a saved playlist, and the spinner
        // runs until relay delivers the result.
        h.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(h.refreshing());
        h.relay();
        assertEquals("[EXPAND]", managerActions().toString());
        assertFalse(h.refreshing());
        // Expanding again replaces rows rather than adding to them: the count stays 4.
        assertEquals(4, h.list().getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        open();
        // The tap starts intents that relay delivers, after which the service plays row 1.
        assertTrue(h.row(1).performClick());
        h.relay();

        h.assertPlaying(h.tune);
        h.assertCurrentRow(1);
        assertEquals("Tune", h.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's max is the track's 60000 ms duration, which TimeFormat shows as 1:00.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", h.text(R.id.time_total));
        assertEquals("0:00", h.text(R.id.time_current));

        // Dragging the thumb from its start to three quarters of the bar seeks there.
        int y = seekBar.getHeight() / 2;
        // The drag must stay inside the padded track; the usable width is the bar's width less
        // both paddings.
        int left = seekBar.getPaddingLeft();
        // xs[1] lies three quarters across the usable width, so the expected progress is about
        // 0.75 × 60000 = 45000.
        int[] xs = {left, left + (seekBar.getWidth() - left - seekBar.getPaddingRight()) * 3 / 4};
        long down = SystemClock.uptimeMillis();
        // Down, move and up share one down time and have rising event times, as a real drag has;
        // the bar reports its change only when the gesture ends.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 1, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 2, MotionEvent.ACTION_UP, xs[1], y, 0));
        idle();
        // A 1000 ms tolerance absorbs rounding from pixels to progress.
        assertEquals(45000, seekBar.getProgress(), 1000);
        // The service's position follows the bar to within 100 ms, so the seek reached the player
        // and not only the view.
        assertEquals(seekBar.getProgress(), h.service.getCurrentPosition(), 100);
        assertEquals(TimeFormat.format(seekBar.getProgress()), h.text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheTimeBlinksWhilePaused() {
        open();
        h.tap(R.id.play);
        h.assertPlaying(h.chime);
        h.assertCurrentRow(0);
        // Held on purpose so the same player can be followed across pause and resume.
        ShadowMediaPlayer player = shadowOf(h.service.controller.player);

        h.tap(R.id.pause);
        assertEquals(State.PAUSED, player.getState());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks every 500 ms: hidden at i=0, shown at i=1, hidden
        // again at i=2.
        for (int i = 0; i < 3; i++) {
            assertEquals(i % 2 == 0 ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
            ScreenTestHelper.wait(500);
        }

        h.tap(R.id.play);
        assertEquals(State.STARTED, player.getState());
        // After 1.5 s of playing the time reads 0:01, because TimeFormat drops the partial second,
        // and the blinking has stopped.
        ScreenTestHelper.wait(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:01", h.text(R.id.time_current));

        h.tap(R.id.next);
        h.assertPlaying(h.tune);
        h.assertCurrentRow(1);
        // From Tune, prev goes back to Chime and then wraps to the last row, the feed track titled
        // tune.
        h.tap(R.id.prev);
        h.tap(R.id.prev);
        assertEquals("tune", h.service.getCurrentItem().title);
        h.assertCurrentRow(3);

        // While the service plays another list, previous and next only move the selection.
        Playlist other = new Playlist.Builder("other", "Other")
                .addTracks(new String[] {"chime.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build();
        // Set on the service directly, so what plays no longer matches the screen's list.
        h.service.setPlaylist(other);
        AudioItem playing = h.service.getCurrentItem();
        h.tap(R.id.next);
        h.assertCurrentRow(0);
        h.tap(R.id.prev);
        h.assertCurrentRow(3);
        // No service start was sent and the playing item is the same object, so the controls only
        // moved the screen's selection.
        assertNull(shadowOf(h.app).getNextStartedService());
        assertSame(playing, h.service.getCurrentItem());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTagsOfAFileAndOfAnAsset() {
        open();
        // Row 2 is the stream; its information comes from the stub server's status page, so a
        // progress dialog shows while it is fetched.
        h.pickContextMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(dialog() instanceof ProgressDialog);
        waitForTrackInfo();
        // The row title, a blank line, then the title reported by the stub server.
        assertDialogText(R.id.title_text, "Radio\n\ntune");
        // The status lines come in this order, joined by line breaks: online, current listeners,
        // peak listeners, max listeners, bitrate; the numbers are the ones the stub server
        // reports.
        assertDialogText(R.id.shoutcast_text, String.join("\n", h.app.getString(R.string.metadata_status_online),
                h.app.getString(R.string.metadata_current_listeners, 0, 0), h.app.getString(R.string.metadata_peak_listeners, 0),
                h.app.getString(R.string.metadata_max_listeners, 10), h.app.getString(R.string.metadata_bitrate, 128)));
        // The stream has no file tags, so the artist line is hidden instead of being left empty.
        assertEquals(View.GONE, dialog().findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo();

        // The helper checks the dialogs for a file row and an asset row.
        h.assertTrackInfoOfAFileAndOfAnAsset();
    }

    @Test
    public void trackInfoOfAStreamWithoutItsStatusShowsTheFailureToast() {
        open();
        // The host answers without a status page.
        h.server.setStatusPage(false);
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        // On failure the progress dialog closes on its own; only after that is the toast checked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(h.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Asked again, it shows what it knows at once, without asking the host.
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        // Straight to an AlertDialog with no progress dialog: the title and description come from
        // the playlist item itself.
        assertTrue(dialog() instanceof AlertDialog);
        assertDialogText(R.id.title_text, "Radio");
        assertDialogText(R.id.description_text, h.item(2).description);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        open();
        // The fetch waits until the dialog is cancelled.
        List<Runnable> background = new ArrayList<>();
        // Queues background work in the list instead of running it, so the fetch cannot finish
        // before the cancel.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        h.pickContextMenu(1, R.string.audio_context_menu_track_info);
        ProgressDialog progress = (ProgressDialog) dialog();
        // Cancelling closes the dialog while the fetch is still queued.
        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        // Running the fetch after the cancel must not open a new dialog: the latest dialog is
        // still the cancelled progress dialog.
        background.forEach(Runnable::run);
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterATurnTheControlsFollowThePlayingTrackAndTheTrackInfoComesBackAndAFetchUnderWayStartsAgain() {
        open();
        assertTrue(h.row(1).performClick());
        h.relay();
        // rotate recreates the screen; the new controls must bind to the track the service is
        // still playing.
        h.rotate();
        h.assertPlaying(h.tune);
        assertEquals("Tune", h.text(R.id.track_title));
        assertEquals("1:00", h.text(R.id.time_total));

        DataSource source = DataSource.toDataSource(h.tune);
        // Gives the tune file an artist tag so that the artist line can be checked after a turn.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma Irama");
        h.contextMenu(1, R.string.audio_context_menu_track_info);
        waitForTrackInfo();
        // With the info dialog open, the turn brings it back as an AlertDialog that has the same
        // content.
        h.rotate();
        assertTrue(dialog() instanceof AlertDialog);
        assertDialogText(R.id.title_text, h.item(1).title);
        assertDialogText(R.id.artist_text, "Rhoma Irama");
        closeTrackInfo();

        // Turned while the tags are fetched: the progress dialog comes back and the fetch runs again.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        h.pickContextMenu(1, R.string.audio_context_menu_track_info);
        h.rotate();
        assertTrue(dialog() instanceof ProgressDialog);
        // The queued fetch only runs after the turn, yet the dialog that came back still receives
        // the tags.
        background.forEach(Runnable::run);
        waitForTrackInfo();
        assertDialogText(R.id.artist_text, "Rhoma Irama");
    }
}
