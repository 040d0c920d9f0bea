/*
 * Drives the app's screens under Robolectric for tests. The constructor starts a local HTTP server
 * on the port named by stub_server, registers 60-second media info for three player sources, and
 * creates one AudioService that answers every bind. The launch, tap, menu and permission methods
 * idle the main looper and then call relay(), which takes each queued service start, records it in
 * started, and runs it on the shared AudioService or in a fresh IntentService. The row, text and
 * dialog helpers then read the resulting UI, and a nested shadow routes Activity's managed-dialog
 * calls to the framework's own code. Build one before opening a screen, and call close afterwards
 * so the port is freed.
 */
package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What every screen test does, as Android and as a person: the stand-in server at the address of
 * stub_server, a real AudioService bound to the screen, the services the screen starts run (AudioService,
 * the playlist managers, SetRingtoneService), the screen started from its launcher entry, taps, rows,
 * the options and context menus, dialogs. Make one in a test's setup and close it in its teardown.
 */
public class ScreenTestHelper {

    /**
     * The application Robolectric creates for the test; service binds, package queries and
     * permission grants below all go through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;
    /**
     * The only AudioService instance: binds to AudioService receive its binder, and runNextService
     * sends start commands to it, so binds and starts share one player.
     */
    public final AudioService service;
    /** The player's sources of the tracks the screens list: the asset chime.wav, the server's tune.wav and stream. */
    public final String chime;
    public final String tune;
    public final String stream;
    /** The services the screens started, in order, as run. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Set by launch; rotate needs an earlier launch or open.
     */
    public ActivityController<? extends Activity> controller;
    /**
     * Replaced by rotate, so a reference kept from before rotating points at the destroyed
     * activity.
     */
    public Activity screen;

    public ScreenTestHelper() throws IOException {
        // Only the port matters to the server; tune and stream reuse the whole address so the
        // player's sources point at it.
        String address = app.getString(R.string.stub_server);
        server = startServer(Uri.parse(address).getPort());
        // The host's part: the media the player is given. An asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // try-with-resources closes the descriptor; only its start offset is kept.
        try (AssetFileDescriptor afd = app.getAssets().openFd("chime.wav")) {
            chime = "asset@" + afd.getStartOffset();
        }
        tune = address + "/files/tune.wav";
        stream = address + "/stream";
        for (String source : new String[] {chime, tune, stream}) {
            // Media info of 60000 ms duration and 0 preparation delay, registered under the same
            // DataSource form the player will be given.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(60000, 0));
        }
        Intent bind = new Intent("com.garsavio.rhomairama.audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        // From here, a bind to the AudioService component connects to this instance's binder
        // instead of creating a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    /** The stand-in server at its port, once no other test run holds that port (two minutes at most). */
    private static StubServer startServer(int port) throws IOException {
        // The deadline is two minutes after the first try; only BindException is retried, and any
        // other IOException passes straight up.
        for (long end = System.currentTimeMillis() + 120000; ; ) {
            try {
                // A new server is built on each try, so a failed bind leaves nothing running to
                // stop.
                return new StubServer(new File("stubs/www"), port, 10, 128, "tune.wav");
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    // Past the deadline the last BindException is rethrown, failing the test on
                    // the busy port.
                    throw busy;
                }
                try {
                    // 200 ms between tries gives about 600 tries before the deadline.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public void close() {
        // Stopping frees the port for the next helper; DataSource.reset drops the descriptor
        // transform the constructor installed.
        server.stop();
        DataSource.reset();
    }

    /** Starts the screen as the launcher does, through its MAIN/LAUNCHER entry in the manifest, and runs what it starts. */
    public <T extends Activity> T open(Class<T> screenClass) {
        // Same as launch, then relay runs the services the screen started.
        T screen = launch(screenClass);
        relay();
        return screen;
    }

    /** Starts the screen as the launcher does; the services it starts have not run yet. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> screenClass) {
        // setPackage keeps the query to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ComponentName component = null;
        // If the class is listed more than once the last match wins; no match leaves component
        // null and the assertion below fails.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screenClass.getName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull(screenClass.getSimpleName() + " is no launcher entry", component);
        // setup() takes the activity through create, start, resume and becoming visible; the
        // explicit launcher intent is what the screen's getIntent returns.
        controller = Robolectric.buildActivity(screenClass, launcher.setComponent(component)).setup();
        screen = controller.get();
        // Runs what the lifecycle posted; started services stay queued until relay.
        idle();
        return (T) screen;
    }

    /** Turns the device: the screen is destroyed and made anew from its saved state. */
    public void rotate() {
        // recreate saves the instance state, destroys the activity and creates a new one from that
        // state; get then returns the new instance.
        controller.recreate();
        screen = controller.get();
        idle();
        // The new instance may start services again, so they are run too.
        relay();
    }

    public static void idle() {
        // Runs every main-thread task that is due now; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void wait(int millis) {
        // Moves the looper clock forward by millis and runs the tasks that come due, e.g. wait(20)
        // runs a post delayed by 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until what a background task posts makes the condition true (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each pause, so a condition that is already true returns
        // at once without idling.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            // Wall-clock time, because the awaited work runs on real background threads; the test
            // fails after 20000 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep gives the background thread time to post; idle then runs what it
                // posted.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Runs each service the screen started: its start commands reach it, and its broadcasts reach the screen. */
    public void relay() {
        // Services started by services are run too, because each step idles and the queue is read
        // again; ends when the queue is empty.
        while (runNextService()) {
        }
    }

    /** Runs the next service start the screen asked for, if any. */
    public boolean runNextService() {
        // Removes the next queued start intent; null when none is left.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            started.add(intent);
            try {
                // Only explicit intents work here: the target class comes from the intent's
                // component.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    // Every start goes to the shared instance with flags 0 and start id 1.
                    service.onStartCommand(intent, 0, 1);
                } else {
                    // Any other service must be an IntentService; a fresh one handles the intent
                    // on this thread before returning.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Runs what the service posted, including broadcasts to the screen.
            idle();
        }
        return intent != null;
    }

    public void tap(int id) {
        // performClick returns false when the view has no click listener, and that fails the test.
        assertTrue(screen.findViewById(id).performClick());
        idle();
        relay();
    }

    public RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row of that position, scrolled into view. */
    public View row(int position) {
        // A holder exists only for positions laid out; otherwise the list scrolls and 20 ms of
        // looper time lets the layout run.
        if (list().findViewHolderForAdapterPosition(position) == null) {
            list().scrollToPosition(position);
            wait(20);
        }
        // Still null for a position past the adapter's end, which fails with a
        // NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public String text(int id) {
        // Searching from the decor view covers the toolbar as well as the content.
        return text(screen.getWindow().getDecorView(), id);
    }

    public AudioItem item(int position) {
        // The list's adapter must be a PlaylistAdapter.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Whether the refresh action shows its spinner. */
    public boolean refreshing() {
        // menu() prepares the menu first, so the expanded state reflects the screen's current
        // state.
        return menu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /** Of the four rows, only that one is marked as the current track (-1: none). */
    public void assertCurrentRow(int position) {
        // Rows 0 to 3 are checked; -1 matches no row, so it expects none activated. Each row()
        // call may scroll.
        for (int i = 0; i < 4; i++) {
            assertEquals(i == position, row(i).isActivated());
        }
    }

    /** The service plays that source, and the screen offers pause. */
    public void assertPlaying(String source) {
        assertTrue(service.isPlaying());
        // Both sides go through DataSource, so an asset source compares by its "asset@" offset
        // key.
        assertEquals(DataSource.toDataSource(source), shadowOf(service.controller.player).getDataSource());
        // isShown also needs every ancestor visible.
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
    }

    /** One listener of the server's stream, once its first bytes have come. */
    public Socket listen() throws IOException {
        Socket socket = new Socket("127.0.0.1", Uri.parse(stream).getPort());
        OutputStream out = socket.getOutputStream();
        out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // The read blocks until the server sends; -1 means it closed without sending a byte.
        assertTrue(socket.getInputStream().read() != -1);
        return socket;
    }

    /** Waits for the track info dialog, the one that shows what was fetched. */
    public static void waitForTrackInfo() {
        // The support AlertDialog type separates the info dialog from the context menu, which is a
        // framework AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The tags of the tracks at rows 1 (the server's tune.wav) and 0 (the asset chime.wav), as the host's
     * retriever reads them, shown by their track info dialogs.
     */
    public void assertTrackInfoOfAFileAndOfAnAsset() {
        // Each entry is source, artist, album, year.
        String[][] tags = {{tune, "Rhoma Irama", "Begadang", "1978"}, {chime, "Elvy Sukaesih", "Mandi Madu", "1975"}};
        // Row 1 is visited first; index 1 - row gives tags[0] (tune) for row 1 and tags[1] (chime)
        // for row 0.
        for (int row = 1; row >= 0; row--) {
            String[] tag = tags[1 - row];
            DataSource source = DataSource.toDataSource(tag[0]);
            // Registered before the menu action, so the retriever finds them when the track info
            // is fetched.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag[1]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag[2]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tag[3]);
            contextMenu(row, R.string.audio_context_menu_track_info);
            waitForTrackInfo();
            assertDialogText(R.id.title_text, item(row).title);
            assertDialogText(R.id.artist_text, tag[1]);
            assertDialogText(R.id.album_text, tag[2]);
            assertDialogText(R.id.year_text, tag[3]);
            assertDialogText(R.id.description_text, item(row).description);
            // The shoutcast field stays hidden for a file and an asset.
            assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
            // Closed before the next row so the next wait does not find this dialog still showing.
            closeTrackInfo();
        }
    }

    /** Closes the track info dialog with its OK button. */
    public static void closeTrackInfo() {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The options menu as the toolbar holds it, prepared as opening it prepares it. */
    public Menu menu() {
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Called on every read so item visibility and action views follow the screen's current
        // state.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses an item of the options menu, or of one of its submenus; it must be there. */
    public void menu(int id) {
        Menu menu = menu();
        // A missing item fails with a NullPointerException, a hidden one with the assertion.
        assertTrue(menu.findItem(id).isVisible());
        // performIdentifierAction finds the id through findItem, which also searches submenus.
        menu.performIdentifierAction(id, 0);
        idle();
        relay();
    }

    /** Long-presses a row, then chooses the item of its context menu with that text, and runs what it started. */
    public void contextMenu(int position, int titleRes) {
        pickContextMenu(position, titleRes);
        idle();
        relay();
    }

    /** Long-presses a row and chooses the item of its context menu with that text; what that posts has not run yet. */
    public void pickContextMenu(int position, int titleRes) {
        // The long-press must be handled; the context menu then shows as the latest framework
        // AlertDialog, which the next line reads.
        assertTrue(row(position).performLongClick());
        idle();
        ListView items = (ListView) ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their displayed text; the first match is clicked.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /**
     * The user's answer to the screen's last permission request, handed back as Android hands it back
     * (the screen may ask again afterwards); returns the permissions that were asked for.
     */
    public String[] answerPermissions(boolean granted) {
        // Needs an earlier request; with none, request is null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission asked for gets the same result.
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // Granting in the shadow app makes later permission checks see the grant.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" target makes Activity read the two extras above and
        // call the screen's onRequestPermissionsResult.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
        relay();
        return request.requestedPermissions;
    }

    /** The dialog on top, which must be showing. */
    public static Dialog dialog() {
        // The latest dialog created may already be dismissed, hence the showing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * The host's managed dialogs as Android keeps them: removeDialog dismisses the dialog, and the dialogs
     * that show come back when the screen is made anew. (Robolectric's own neither dismiss nor come back.)
     * robolectric.properties installs it.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow is attached to.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id) {
            // A @Direct reflector call runs Activity's own method, not this shadow, so the
            // framework's managed-dialog bookkeeping happens.
            reflector(Android.class, activity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Android.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Android.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Android.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Android {
            @Direct
            void showDialog(int id);

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    public static void assertDialogText(int id, String expected) {
        View view = dialog().findViewById(id);
        // The view must be visible before its text counts.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(expected, ((TextView) view).getText().toString());
    }
}
