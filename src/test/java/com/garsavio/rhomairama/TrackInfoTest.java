/*
 * Tests the three metadata tasks: MetadataFetchTask against a StubServer's stream and status page,
 * and FileMetadataTask and AssetMetadataTask against tags registered in
 * ShadowMediaMetadataRetriever. Every test gets a new temporary folder holding the song file and a
 * new server on a free port, which tearDown stops. All callbacks append to the one list heard, so
 * each test asserts both what was reported and in what order. Every task is run through finish,
 * which first waits for the background work and then idles the main looper so the result is
 * delivered.
 */
package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The comma matters: the song title is the last of the comma-separated status fields, and the
     * first test expects "Begadang, live" back whole.
     */
    private static final String SONG = "Begadang, live.mp3";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File folder;
    private StubServer server;
    /** What the listeners heard, in order: metadata, "address code" for an error, track info. */
    private final List<Object> heard = new ArrayList<>();

    private final MetadataFetchTask.LoadListener loadListener = new MetadataFetchTask.LoadListener() {
        @Override
        public void onMetadataLoaded(ShoutcastMetadata meta) {
            heard.add(meta);
        }

        @Override
        public void onError(String message, int errCode) {
            heard.add(message + " " + errCode);
        }
    };

    /**
     * It records whatever it is given, including null, which the unreadable-file case relies on.
     */
    private final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            heard.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        folder = temp.newFolder("music");
        // The 400 zero bytes are never parsed, because the tags come from the shadow. The size
        // only has to cover the asset range used later (offset 100 plus length 300 is 400).
        Files.write(new File(folder, SONG).toPath(), new byte[400]);
        // Port 0 picks a free port. The server allows at most 5 listeners, reports bitrate 128 and
        // streams SONG.
        server = new StubServer(folder, 0, 5, 128, SONG);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the task's background part to its end, then the main thread's pending work (onPostExecute). */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // If the background part does not finish in 20 seconds, get throws TimeoutException and
        // the test fails. Without the idle, onPostExecute never runs and no listener is called.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener of the stub's stream, once its first bytes have come. */
    private Socket listen() throws Exception {
        int port = Integer.parseInt(server.address().substring(server.address().lastIndexOf(':') + 1));
        Socket socket = new Socket("127.0.0.1", port);
        OutputStream out = socket.getOutputStream();
        // A bare HTTP/1.0 request line; the empty line ends the headers.
        out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        // Waits for the first byte. The server counts the listener before it sends any headers, so
        // the count already includes this socket on return.
        assertTrue(in.read() != -1);
        return socket;
    }

    @Test
    public void statusPageOfTheStreamsHostGivesItsFigures() throws Exception {
        // two listeners came, one left: 1 now, peak 2
        Socket stays = listen();
        // The server notices that this listener has left only when a write fails after its
        // one-second pause. The loop therefore polls for up to 15 seconds, while the peak stays 2.
        listen().close();
        for (long end = System.currentTimeMillis() + 15000; server.listeners() != 1 && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        assertEquals(1, server.listeners());

        MetadataFetchTask task = new MetadataFetchTask(loadListener);
        task.execute(server.address() + "/stream");
        finish(task);
        stays.close();

        // Exactly one callback is expected. The figures are the stub's: current 1, status 1, peak
        // 2, max 5, unique equal to current, bitrate 128, and the title is the file name without
        // ".mp3".
        assertEquals(1, heard.size());
        ShoutcastMetadata meta = (ShoutcastMetadata) heard.get(0);
        assertEquals(1, meta.currentListeners);
        assertEquals(1, meta.status);
        assertEquals(2, meta.peakListeners);
        assertEquals(5, meta.maxListeners);
        assertEquals(1, meta.uniqueListeners);
        assertEquals(128, meta.bitrate);
        assertEquals("Begadang, live", meta.getSongTitle());
    }

    @Test
    public void failuresGiveTheirCodeThenEmptyStatus() throws Exception {
        // a host that answers, with no status page: -3
        server.setStatusPage(false);
        String stream = server.address() + "/stream";
        MetadataFetchTask task = new MetadataFetchTask(loadListener);
        task.execute(stream);
        finish(task);
        // The order is fixed: first onError with the URL and code -3, then onMetadataLoaded with
        // the very instance that ShoutcastMetadata.empty() returns, as assertSame checks.
        assertEquals(2, heard.size());
        assertEquals(stream + " -3", heard.get(0));
        assertSame(ShoutcastMetadata.empty(), heard.get(1));

        // a host that does not answer: -1
        heard.clear();
        // Binding and then stopping a server leaves an address where nothing listens; this case
        // expects code -1.
        StubServer gone = new StubServer(folder, 0, 5, 128, SONG);
        String goneStream = gone.address() + "/stream";
        gone.stop();
        task = new MetadataFetchTask(loadListener);
        task.execute(goneStream);
        finish(task);
        assertEquals(2, heard.size());
        assertEquals(goneStream + " -1", heard.get(0));
        assertSame(ShoutcastMetadata.empty(), heard.get(1));
    }

    @Test
    public void tagsOfAFileOrAnAssetBecomeTrackInfo() throws Exception {
        File file = new File(folder, SONG);
        // The shadow returns these tags only to a retriever whose data source is this same path.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma Irama");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
        fileTask.execute(file.getPath());
        finish(fileTask);

        // an asset: a part of a file, from its offset on
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, 300);
        // The shadow finds tags by data source, so this one must match the descriptor, offset 100
        // and length 300 that the retriever is set to for the asset.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 100, 300);
        // No album is registered for the asset, so its album must come back null.
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Elvy Sukaesih");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
        assetTask.execute(asset);
        finish(assetTask);

        // a file the retriever cannot read gives no tags
        String broken = new File(folder, "broken.mp3").getPath();
        // The file does not exist, and setting this source on a retriever throws. The task must
        // then report null rather than a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("not audio"));
        FileMetadataTask brokenTask = new FileMetadataTask(trackInfoCallback);
        brokenTask.execute(broken);
        finish(brokenTask);

        // Three callbacks arrive in execution order: the file, the asset, then null for the broken
        // file.
        assertEquals(3, heard.size());
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Rhoma Irama", info.artist);
        assertEquals("Begadang", info.album);
        assertEquals("1978", info.year);
        TrackInfo assetInfo = (TrackInfo) heard.get(1);
        assertEquals("Elvy Sukaesih", assetInfo.artist);
        assertNull(assetInfo.album);
        assertEquals("1975", assetInfo.year);
        assertNull(heard.get(2));
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        // cancelled as the progress dialog is, after the work is done but before its result is delivered
        MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);
        // The fetch task runs with the status page served, so it would report metadata if it were
        // not cancelled.
        fetchTask.execute(server.address() + "/stream");
        FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
        fileTask.execute(new File(folder, SONG).getPath());
        // Both background parts finish here, but their results are only queued on the main looper,
        // which has not been idled yet.
        fetchTask.get(20, TimeUnit.SECONDS);
        fileTask.get(20, TimeUnit.SECONDS);
        // AsyncTask checks isCancelled when it delivers the result and calls onCancelled instead
        // of onPostExecute. So idling the looper afterwards calls no listener.
        fetchTask.cancel(true);
        fileTask.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }
}
