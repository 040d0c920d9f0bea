package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Audio260817 as a person uses it, through ScreenTestHelper: its own playlist (an asset, a server
// file, the stream and the tracks of the server's podcast feed), its controls and its options menu.
@RunWith(RobolectricTestRunner.class)
public class Audio260817Test {

    private ScreenTestHelper h;
    private Audio260817 screen;

    @Before
    public void setUp() throws IOException {
        h = new ScreenTestHelper();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void open() {
        screen = h.open(Audio260817.class);
    }

    private void assertCurrentRow(int position) {
        for (int i = 0; i < 4; i++) {
            assertEquals(i == position, h.row(i).isActivated());
        }
    }

    private void assertPlaying(String source) {
        assertTrue(h.service.isPlaying());
        assertEquals(DataSource.toDataSource(source), shadowOf(h.service.controller.player).getDataSource());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
    }

    private boolean refreshing() {
        return h.menu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void opensWithItsTitleItsTracksExpandedFromTheFeedAndTheControls() {
        screen = h.launch(Audio260817.class);
        assertEquals("Favourites", screen.getSupportActionBar().getTitle());
        // No saved playlist yet: the manager expands the feed while the refresh action spins.
        assertTrue(h.runNextService());
        assertTrue(refreshing());
        assertEquals(0, h.list().getChildCount());
        h.relay();
        assertFalse(refreshing());

        String[] titles = {"Doorbell", "Evening tune", "Night radio", "tune"};
        String[] descriptions = {"The app's own chime", "A tune to download from the server", "The server's stream, live", "tune.wav"};
        assertEquals(4, h.list().getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(h.row(i).isShown());
            assertEquals(titles[i], ScreenTestHelper.text(h.row(i), R.id.row_title));
            assertEquals(descriptions[i], ScreenTestHelper.text(h.row(i), R.id.row_description));
        }
        assertEquals(h.tune, ((PlaylistAdapter) h.list().getAdapter()).getItem(3).uri);
        assertCurrentRow(-1);
        assertTrue(new File(h.app.getFilesDir(), "Audio260817_playlist.json").isFile());

        for (int id : new int[] {R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertFalse(screen.findViewById(R.id.pause).isShown());
        assertEquals(4, h.service.getPlaylist().size());
        assertTrue(h.service.isStopped());
    }

    @Test
    public void aScreenOpenedAgainLoadsTheSavedPlaylistAndRefreshExpandsItAgain() {
        open();
        h.started.clear();
        open();
        List<String> started = new ArrayList<>();
        for (Intent intent : h.started) {
            started.add(intent.getAction().replace("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.", ""));
        }
        assertTrue(started.toString(), started.contains("LOAD") && !started.contains("EXPAND"));
        assertFalse(refreshing());
        assertEquals(4, h.list().getAdapter().getItemCount());

        h.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refreshing());
        assertEquals("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.EXPAND",
                shadowOf(h.app).peekNextStartedService().getAction());
        h.relay();
        assertFalse(refreshing());
        assertEquals(4, h.list().getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        open();
        assertTrue(h.row(1).performClick());
        h.relay();

        assertPlaying(h.tune);
        assertCurrentRow(1);
        assertEquals("Evening tune", h.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", h.text(R.id.time_total));
        assertEquals("0:00", h.text(R.id.time_current));

        // Dragging the thumb to three quarters of the bar seeks there.
        int y = seekBar.getHeight() / 2;
        int left = seekBar.getPaddingLeft();
        int[] xs = {left, seekBar.getWidth() / 2, left + (seekBar.getWidth() - left - seekBar.getPaddingRight()) * 3 / 4};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + i, actions[i], xs[i], y, 0));
        }
        ScreenTestHelper.idle();
        assertEquals(45000, seekBar.getProgress(), 1000);
        assertEquals(seekBar.getProgress(), h.service.getCurrentPosition(), 100);
        assertEquals(TimeFormat.format(seekBar.getProgress()), h.text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheTimeBlinksWhilePaused() {
        open();
        // No track is current yet: play starts the first.
        h.tap(R.id.play);
        assertPlaying(h.chime);
        assertCurrentRow(0);
        ShadowMediaPlayer player = shadowOf(h.service.controller.player);

        h.tap(R.id.pause);
        assertEquals(State.PAUSED, player.getState());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        for (int i = 0; i < 3; i++) {
            assertEquals(i % 2 == 0 ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
            ScreenTestHelper.wait(500);
        }

        h.tap(R.id.play);
        assertEquals(State.STARTED, player.getState());
        ScreenTestHelper.wait(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        h.tap(R.id.next);
        assertPlaying(h.tune);
        assertCurrentRow(1);
        h.tap(R.id.prev);
        h.tap(R.id.prev);
        assertEquals("tune", h.service.getCurrentItem().title);
        assertCurrentRow(3);

        // While the service plays another list, previous and next only move the selection.
        h.service.setPlaylist(new Playlist.Builder("other", "Other")
                .addTracks(new String[] {"chime.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build());
        AudioItem playing = h.service.getCurrentItem();
        h.tap(R.id.next);
        assertCurrentRow(0);
        h.tap(R.id.prev);
        h.tap(R.id.prev);
        assertCurrentRow(2);
        assertNull(shadowOf(h.app).getNextStartedService());
        assertSame(playing, h.service.getCurrentItem());
    }

    @Test
    public void theOptionsMenuSharesGoesToTheCurrentTrackAndStops() {
        open();
        assertTrue(h.row(1).performClick());
        h.relay();

        h.menu(R.id.share);
        Intent send = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(h.app.getString(R.string.listening_to, "Evening tune") + " " + h.tune, send.getStringExtra(Intent.EXTRA_TEXT));

        h.menu(R.id.goto_current_track);
        assertEquals(h.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        h.menu(R.id.stop);
        assertTrue(h.service.isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void rotationWhileGettingAnAssetsTrackInfoBringsBackTheDialogAndTheList() {
        open();
        // The tags are read once the device has turned.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        h.pickContextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ScreenTestHelper.dialog() instanceof ProgressDialog);

        h.rotate();
        assertTrue(ScreenTestHelper.dialog() instanceof ProgressDialog);
        assertEquals(4, h.list().getAdapter().getItemCount());
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        ScreenTestHelper.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ScreenTestHelper.assertDialogText(R.id.title_text, "Doorbell");
        ScreenTestHelper.assertDialogText(R.id.description_text, "The app's own chime");
    }
}
