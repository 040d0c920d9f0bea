package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

// Audio260785 as a person uses it: started from the launcher, bound to a real AudioService whose
// start commands are relayed to it, with ShadowMediaPlayer playing the host's media.
@RunWith(RobolectricTestRunner.class)
public class Audio260785Test {

    private Application app;
    private AudioService service;
    private String chime;
    private String tune;
    private Audio260785 screen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the media the player is given. An asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("chime.wav")) {
            chime = "asset@" + afd.getStartOffset();
        }
        tune = app.getString(R.string.stub_server) + "/files/tune.wav";
        for (String source : new String[] {chime, tune, app.getString(R.string.stub_server) + "/stream"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(60000, 0));
        }
        Intent bind = new Intent("com.garsavio.rhomairama.audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    // Started as the launcher starts it: the manifest's MAIN/LAUNCHER entry.
    private void open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ComponentName component = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(Audio260785.class.getName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        screen = Robolectric.buildActivity(Audio260785.class, launcher.setComponent(component)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The screen's start commands reach the service, whose broadcasts reach the screen.
    private void relay() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private void tap(int id) {
        assertTrue(screen.findViewById(id).performClick());
        idle();
        relay();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void assertCurrentRow(int position) {
        for (int i = 0; i < 3; i++) {
            assertEquals(i == position, row(i).isActivated());
        }
    }

    private void assertPlaying(String source) {
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(source), shadowOf(service.controller.player).getDataSource());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void opensWithItsTitleItsTracksAndTheControls() {
        open();
        assertEquals("Songs", screen.getSupportActionBar().getTitle());
        assertTrue(screen.getSupportActionBar().isShowing());

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Chime", "Tune", "Radio"};
        String[] descriptions = {"A short chime that comes with the app", "A tune from the server", "The server's live stream"};
        for (int i = 0; i < 3; i++) {
            assertTrue(row(i).isShown());
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        assertCurrentRow(-1);

        for (int id : new int[] {R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertFalse(screen.findViewById(R.id.pause).isShown());
        // The bound service is handed the screen's playlist, not yet playing.
        assertEquals(3, service.getPlaylist().size());
        assertTrue(service.isStopped());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() {
        open();
        assertTrue(row(1).performClick());
        relay();

        assertPlaying(tune);
        assertEquals("Tune", service.getCurrentItem().title);
        assertCurrentRow(1);
        assertEquals("Tune", text(screen.getWindow().getDecorView(), R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Dragging the thumb to three quarters of the bar seeks there.
        int y = seekBar.getHeight() / 2;
        int[] xs = {seekBar.getPaddingLeft(), seekBar.getWidth() / 2,
                seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 3 / 4};
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + i, actions[i], xs[i], y, 0));
        }
        idle();
        assertEquals(45000, seekBar.getProgress(), 1000);
        assertEquals(seekBar.getProgress(), service.getCurrentPosition(), 100);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndTheTimeBlinksWhilePaused() {
        open();
        tap(R.id.play);
        assertPlaying(chime);
        assertCurrentRow(0);
        ShadowMediaPlayer player = shadowOf(service.controller.player);

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(State.PAUSED, player.getState());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        for (int i = 0; i < 3; i++) {
            assertEquals(i % 2 == 0 ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
            wait(500);
        }

        tap(R.id.play);
        assertEquals(State.STARTED, player.getState());
        assertPlaying(chime);
        wait(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.next);
        assertPlaying(tune);
        assertCurrentRow(1);
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Radio", service.getCurrentItem().title);
        assertCurrentRow(2);

        // While the service plays another list, previous and next only move the selection.
        Playlist other = new Playlist.Builder("other", "Other")
                .addTracks(new String[] {"chime.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build();
        service.setPlaylist(other);
        AudioItem playing = service.getCurrentItem();
        tap(R.id.next);
        assertCurrentRow(0);
        tap(R.id.prev);
        tap(R.id.prev);
        assertCurrentRow(1);
        assertNull(shadowOf(app).getNextStartedService());
        assertSame(playing, service.getCurrentItem());
    }
}
