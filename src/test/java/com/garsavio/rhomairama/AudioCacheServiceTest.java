/*
 * Robolectric tests of the audio cache service against a local StubServer. Each test starts the
 * service with an action intent and takes the worker job it starts (FileDownloader,
 * AudioCacheSaver or AudioCacheLoader) through relay. It runs that job's onHandleIntent directly
 * on the test thread, then checks the broadcasts, the item statuses and the files in the cache
 * folder. The served folder holds one audio file and one HTML page, and the server is stopped
 * after every test.
 */
package com.garsavio.rhomairama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for actions, broadcasts and extras, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.garsavio.rhomairama.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File served;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new temporary folder per test, so served files changed by one test never reach
        // another.
        served = temp.newFolder();
        Files.write(new File(served, "song.mp3").toPath(), "ID3 song".getBytes(StandardCharsets.UTF_8));
        // Served with a text/html type that the download refuses; refusedType checks that the
        // error message names it.
        Files.write(new File(served, "page.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        server = new StubServer(served, 0, 1, 128, "song.mp3");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent cacheIntent(String action, String extra, String value) {
        // Always an explicit intent to AudioCacheService with one string extra; callers add more,
        // as download does with OVERWRITE.
        return new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    private static AudioCacheService start(Intent intent) {
        // Builds and creates the service, sends one start with startId 1, then idles the main
        // looper so that posted work and broadcasts have happened before the caller checks.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private static void idle() {
        // Runs everything posted to the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent a service started, passed on as Android passes it: parcelled. */
    private Intent relay() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        // A round trip through a Parcel makes the job see only what can be parcelled, as a real
        // start would; without it, objects put into the extras would arrive unchanged.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets Parcelable extras of the app's own classes be read back from the rebuilt intent.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        return intent;
    }

    /** The cache service's broadcasts so far (less STATUS_CHANGE). */
    private List<Intent> cacheBroadcasts() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // STATUS_CHANGE is skipped so that counts and the last broadcast reflect only the
            // outcome actions.
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.") && !intent.getAction().endsWith("STATUS_CHANGE")) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private Intent lastCacheBroadcast() {
        List<Intent> intents = cacheBroadcasts();
        return intents.get(intents.size() - 1);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, and idles the looper each time so
        // that main-thread results can land; the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** DOWNLOAD through the service, its FileDownloader run as Android starts it. */
    private AudioCacheService download(AudioCacheService service, String uri, boolean overwrite) {
        Intent intent = cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.OVERWRITE", overwrite);
        // The first DOWNLOAD creates the service; later ones reuse it with startId 2, as a second
        // start reaches a live service.
        if (service == null) {
            service = start(intent);
        } else {
            service.onStartCommand(intent, 0, 2);
        }
        // The service hands the download to FileDownloader through a started intent, and the test
        // runs that job synchronously here.
        Intent job = relay();
        assertEquals(FileDownloader.class.getName(), job.getComponent().getClassName());
        Robolectric.buildIntentService(FileDownloader.class, job).create().get().onHandleIntent(job);
        idle();
        return service;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolderOnceAndOverwriteFetchesItAgain() throws Exception {
        String uri = server.address() + "/files/song.mp3";
        AudioCacheService service = download(null, uri, false);

        // Exactly two outcome broadcasts: DOWNLOADING first, DOWNLOADED last.
        assertEquals(P + "AudioCache.broadcast.DOWNLOADING", cacheBroadcasts().get(0).getAction());
        Intent downloaded = lastCacheBroadcast();
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
        assertEquals(2, cacheBroadcasts().size());
        String path = service.getFilePath(uri);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The file is placed in the audio folder under the app's cache directory, and its bytes
        // match the served ones.
        assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
        assertEquals("ID3 song", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).downloaded);

        // Without OVERWRITE a cached uri starts no job, so relay gives null, and ALREADY_IN_CACHE
        // reports the same path.
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 3);
        idle();
        assertNull(relay());
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", lastCacheBroadcast().getAction());
        assertEquals(path, lastCacheBroadcast().getStringExtra(P + "extra.TO_PATH"));

        // Changes the served bytes so that only a real fetch with overwrite can produce them,
        // written to the same path.
        Files.write(new File(served, "song.mp3").toPath(), "ID3 new".getBytes(StandardCharsets.UTF_8));
        download(service, uri, true);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", lastCacheBroadcast().getAction());
        assertEquals("ID3 new", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedTypeOrMissingFileEndsInErrorWithNoFile() {
        // page.html is refused because of its type, and gone.mp3 is missing (404); each gets a new
        // service from download(null, …).
        for (String name : new String[] {"page.html", "gone.mp3"}) {
            String uri = server.address() + "/files/" + name;
            AudioCacheService service = download(null, uri, false);

            Intent error = lastCacheBroadcast();
            assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(name.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            // Nothing is left in the cache folder, not even a partial file.
            assertEquals(0, new File(service.getCacheDirPath()).list().length);
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // The stream never ends, so this download keeps running until it is cancelled.
        String uri = server.address() + "/stream";
        AudioCacheService service = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        Intent job = relay();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        // Runs on its own thread because onHandleIntent blocks while reading the stream.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waits until the service reports DOWNLOADING and the server counts one listener, so the
        // cancel lands on a transfer already under way.
        waitUntil(() -> service.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING && server.listeners() == 1);

        // The cancel goes out as a started intent; it is handed to the running downloader's
        // onStartCommand, the way a second start reaches a live IntentService.
        service.cancelDownload(uri);
        downloader.onStartCommand(relay(), 0, 2);
        // Allows the worker up to 10 s to see the cancel and return.
        worker.join(10000);
        idle();

        assertFalse(worker.isAlive());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
        assertEquals(0, new File(service.getCacheDirPath()).list().length);
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws Exception {
        String uri = server.address() + "/files/song.mp3";
        AudioCacheService service = download(null, uri, false);
        String path = service.getFilePath(uri);
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Offline, downloadAudio returns false and starts no job.
        assertFalse(service.downloadAudio(server.address() + "/files/other.mp3", false, false));
        assertNull(relay());

        // DELETE still works offline; it completes asynchronously, hence waitUntil on the DELETED
        // broadcast.
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 3);
        waitUntil(() -> lastCacheBroadcast().getAction().endsWith(".DELETED"));
        assertEquals(uri, lastCacheBroadcast().getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, lastCacheBroadcast().getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The item stays known with status READY; only its file and cached state are gone.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void saveThenLoadInANewServiceGivesTheSameItems() {
        // START just creates the service, which the test then fills by hand.
        AudioCacheService saving = start(cacheIntent("START", "FILENAME", ""));
        // One item has a value and QUEUED status, the other a file path with its flag set; after
        // loading, these must read back through getItem, getStatus, isCached and getFilePath.
        saving.setItemValueStatus("http://a/1.mp3", 42, CacheItem.CacheStatus.QUEUED);
        saving.setFilePath("http://b/2.mp3", "/x/2.mp3");
        saving.setItemFlag("http://b/2.mp3", true);
        saving.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "test_cache.dat"), 0, 2);
        Intent job = relay();
        // The saver runs synchronously and reports SAVED once the main looper is idled.
        Robolectric.buildIntentService(AudioCacheSaver.class, job).create().get().onHandleIntent(job);
        idle();
        assertEquals(P + "AudioCache.broadcast.SAVED", lastCacheBroadcast().getAction());

        // The saved file restores every item; an absent file still broadcasts LOADED but leaves
        // the defaults: value 0, status NONE, not cached, no path.
        for (String fileName : new String[] {"test_cache.dat", "absent.dat"}) {
            AudioCacheService loading = start(cacheIntent("LOAD_CACHE", "FILENAME", fileName));
            job = relay();
            Robolectric.buildIntentService(AudioCacheLoader.class, job).create().get().onHandleIntent(job);
            idle();
            assertEquals(P + "AudioCache.broadcast.LOADED", lastCacheBroadcast().getAction());
            assertEquals(fileName, lastCacheBroadcast().getStringExtra(P + "extra.FILENAME"));
            boolean saved = fileName.equals("test_cache.dat");
            assertEquals(saved, loading.contains("http://a/1.mp3"));
            // getItem returns an item even for a uri that was never loaded, as the value 0 on the
            // absent file shows.
            assertEquals(saved ? 42 : 0, loading.getItem("http://a/1.mp3").value);
            assertEquals(saved ? CacheItem.CacheStatus.QUEUED : CacheItem.CacheStatus.NONE, loading.getStatus("http://a/1.mp3"));
            assertEquals(saved, loading.isCached("http://b/2.mp3"));
            assertEquals(saved ? "/x/2.mp3" : "", loading.getFilePath("http://b/2.mp3"));
        }
    }
}
