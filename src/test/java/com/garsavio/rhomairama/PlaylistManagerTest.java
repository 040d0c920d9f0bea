/*
 * Tests of the background jobs of four playlist manager services, one run per row of the parameter
 * list. Each row names the screen, whose name is part of every action and broadcast string, and
 * gives the service class plus static methods that set and get the playlist it keeps. A test
 * builds one intent, creates the service through Robolectric and calls handleIntent so the job
 * runs at once. It then checks the result in three places: the static playlist, the JSON file in
 * the app's files directory, and the broadcasts recorded by the shadow application. Because the
 * playlist is static, setUp clears it before every test.
 */
package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The jobs of the playlist managers, for each of their four texts (790 stands for 793, 809 for 817):
 * LOAD, EXPAND, SAVE, CANCEL and the error of a feed that cannot be fetched.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share this prefix for every manager, while actions and broadcasts carry the
     * screen name.
     */
    private static final String EXTRA = "com.garsavio.rhomairama.PlaylistManager.extra.";
    /**
     * Every job saves to or reads from this one name in the app's files directory, unless a test
     * passes another.
     */
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the run's display name, the service class, and static setter and getter
        // references; the managers do not all name their accessors the same way.
        return Arrays.asList(
                new Object[] {"Audio260785", Audio260785_PlaylistManager.class,
                        (Consumer<Playlist>) Audio260785_PlaylistManager::setCachedPlaylist,
                        (Supplier<Playlist>) Audio260785_PlaylistManager::getCachedPlaylist},
                new Object[] {"Audio260790", Audio260790_PlaylistManager.class,
                        (Consumer<Playlist>) Audio260790_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio260790_PlaylistManager::getCurrentPlaylist},
                new Object[] {"Audio260800", Audio260800_PlaylistManager.class,
                        (Consumer<Playlist>) Audio260800_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio260800_PlaylistManager::getCurrentPlaylist},
                new Object[] {"Audio260809", Audio260809_PlaylistManager.class,
                        (Consumer<Playlist>) Audio260809_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio260809_PlaylistManager::getCurrentPlaylist});
    }

    /**
     * Holds the files the local server serves during the expand test; it is deleted after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    /**
     * Set in setUp from the Robolectric application, which also records the broadcasts read by
     * broadcasts().
     */
    private Application context;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The static playlist would otherwise carry over from the previous test or parameter row.
        setPlaylist.accept(null);
    }

    private Intent intent(String action, String filename) {
        // The explicit component sends the intent to this row's service, and FILENAME is always
        // added, even as null for CANCEL.
        return new Intent("com.garsavio.rhomairama." + screen + ".PlaylistManager.action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        // Points the expand job at the test resource arrays and asks it to save the expanded
        // playlist to FILE afterwards.
        return intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.test_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.test_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.test_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.test_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private IntentServiceController<? extends IntentService> start(Intent intent) {
        // create() only runs onCreate; the caller must call handleIntent to run the job
        // synchronously, or it can first send more start commands, as the cancel test does.
        return Robolectric.buildIntentService(manager, intent).create();
    }

    /** Each broadcast sent, as "NAME STATUS FILENAME PLAYLIST_ID" without the extras it lacks. */
    private List<String> broadcasts() {
        // For example, a stale load is recorded as "PLAYLIST_NOT_LOADED STALE test_playlist.json":
        // the prefix is stripped and the extras follow in a fixed order, skipping any that are
        // missing.
        List<String> sent = new ArrayList<>();
        String prefix = "com.garsavio.rhomairama." + screen + ".PlaylistManager.broadcast.";
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            StringBuilder text = new StringBuilder(intent.getAction().replace(prefix, ""));
            for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                if (intent.hasExtra(EXTRA + extra)) {
                    text.append(' ').append(intent.getStringExtra(EXTRA + extra));
                }
            }
            sent.add(text.toString());
        }
        return sent;
    }

    private static Playlist playlist(String id, String... uris) {
        // Every track is typed FILE, and each URI also serves as its title and description.
        String[] types = new String[uris.length];
        Arrays.fill(types, "FILE");
        Playlist.Builder builder = new Playlist.Builder(id, "Test");
        // A repeat mode and owner are set so that tests can check that load and expand keep them.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "Owner";
        return builder.addTracks(uris, uris, uris, types).build();
    }

    /**
     * Only the URIs are compared, in playlist order.
     */
    private List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    /**
     * A new loader reads the saved file directly, so the check does not depend on the manager's
     * in-memory playlist.
     */
    private Playlist readFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, FILE);
        return loader.readPlaylist(context);
    }

    @Test
    public void loadGivesAFreshPlaylistAndRefusesAStaleOrMissingFile() throws Exception {
        Playlist saved = playlist("test/saved", "http://host/a.mp3", "http://host/b.mp3");
        // Index 1 is stored so the test can check that the current position survives the save and
        // the load.
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).write(context, FILE);

        // LOAD reads the file and replaces the static playlist with what it read.
        start(intent("LOAD", FILE)).handleIntent();
        Playlist loaded = getPlaylist.get();
        assertEquals("test/saved", loaded.id);
        assertEquals(uris(saved), uris(loaded));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // After 5 ms the file is older than the 1 ms maximum age passed next, so that load reports
        // STALE.
        Thread.sleep(5);
        start(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)).handleIntent();
        // A name with no file behind it reports NOT_FOUND.
        start(intent("LOAD", "missing.json")).handleIntent();
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + FILE, "PLAYLIST_NOT_LOADED STALE " + FILE,
                "PLAYLIST_NOT_LOADED NOT_FOUND missing.json"), broadcasts());
        // Neither failed load replaces the playlist loaded first.
        assertSame(loaded, getPlaylist.get());
    }

    @Test
    public void expandTurnsTheFeedIntoTracksAndSavesThem() throws Exception {
        Files.write(new File(folder.getRoot(), "a.mp3").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(folder.getRoot(), "b.mp3").toPath(), new byte[] {4, 5});
        // The port comes from the stub_server string's URI, so the server listens where the app's
        // resources point the feed.
        StubServer server = new StubServer(folder.getRoot(),
                Uri.parse(context.getString(R.string.stub_server)).getPort(), 1, 128, "a.mp3");
        // Stopping in finally frees the port even when the job throws.
        try {
            // The seed has no tracks, and its id is what the expand broadcast reports.
            setPlaylist.accept(playlist("test/seed"));
            start(expand()).handleIntent();
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED test/seed", "PLAYLIST_SAVED " + FILE), broadcasts());
        Playlist expanded = getPlaylist.get();
        // The first track comes from the resource arrays; the feed's two served files follow under
        // the server's address.
        List<String> tracks = Arrays.asList("intro.mp3", server.address() + "/files/a.mp3", server.address() + "/files/b.mp3");
        assertEquals(tracks, uris(expanded));
        assertEquals(Arrays.asList("Intro", "a", "b"),
                Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title));
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(2).type);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // Expanding keeps the seed's repeat mode and owner rather than using defaults.
        assertEquals("Owner", expanded.ownerClassName);
        // The SAVE_AFTER_EXPANDING extra made the job also write the expanded list to FILE.
        assertEquals(tracks, uris(readFile()));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
        setPlaylist.accept(playlist("test/current", "http://host/a.mp3"));
        // SAVE writes the static playlist to the given file name.
        start(intent("SAVE", FILE)).handleIntent();
        assertEquals("test/current", readFile().id);
        assertEquals(Arrays.asList("http://host/a.mp3"), uris(readFile()));

        setPlaylist.accept(null);
        // Without a playlist, SAVE reports ERROR_SAVING and must create no file.
        start(intent("SAVE", "other.json")).handleIntent();
        assertEquals(Arrays.asList("PLAYLIST_SAVED " + FILE, "ERROR ERROR_SAVING other.json"), broadcasts());
        assertFalse(new File(context.getFilesDir(), "other.json").exists());
    }

    @Test
    public void cancelStopsTheServiceAndItsLoadAndExpand() throws Exception {
        Playlist seed = playlist("test/seed", "http://host/a.mp3");
        // A saved file and a current playlist are both in place, so neither job would fail without
        // the cancel.
        new Playlist.PlaylistLoader(seed).write(context, FILE);
        setPlaylist.accept(seed);

        IntentServiceController<? extends IntentService> load = start(intent("LOAD", FILE));
        // The CANCEL command reaches the service before handleIntent runs the queued LOAD, so the
        // job already sees it cancelled.
        load.get().onStartCommand(intent("CANCEL", null), 0, 1);
        load.handleIntent();
        IntentServiceController<? extends IntentService> expand = start(expand());
        // Same order for EXPAND: it is cancelled before its handleIntent runs.
        expand.get().onStartCommand(intent("CANCEL", null), 0, 1);
        expand.handleIntent();

        // The cancelled service stops itself.
        assertTrue(shadowOf(load.get()).isStoppedBySelf());
        // A cancelled load reports its file name; a cancelled expand reports the playlist id.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING " + FILE, "ERROR CANCELLED_EXPANDING test/seed"), broadcasts());
        // Neither cancelled job replaced the seed playlist.
        assertSame(seed, getPlaylist.get());
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeFetchedOrAnArrayIsMissing() {
        Playlist seed = playlist("test/seed");
        setPlaylist.accept(seed);
        // No server is running in this test, so fetching the feed fails.
        start(expand()).handleIntent();
        // A titles id of 0 names no resource array, which also fails the expand.
        start(expand().putExtra(EXTRA + "TITLES_RES_ID", 0)).handleIntent();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING test/seed", "ERROR ERROR_EXPANDING test/seed"), broadcasts());
        assertSame(seed, getPlaylist.get());
        // Neither failure reaches the save that SAVE_AFTER_EXPANDING asks for.
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }
}
