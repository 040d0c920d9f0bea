/*
 * Builds the status-page address from the stream address on a background thread, fetches and
 * parses the page there, and keeps the failure reason in fields. onPostExecute reads those fields
 * on the main thread and calls the listener. AsyncTask runs onPostExecute after doInBackground
 * returns, so the values written in the background are the ones reported.
 */
package com.garsavio.rhomairama;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page 7.html of a Shoutcast stream (execute(streamAddress)) from the stream's
 * host, and hands its figures to the listener as ShoutcastMetadata.
 * <p>
 * On failure the listener first hears onError(streamAddress, code), then
 * onMetadataLoaded(ShoutcastMetadata.empty()), so the track info still opens, without the stream's
 * status. The codes: {@value #NO_ANSWER} when the host does not answer (no connection, or the
 * connection broke), {@value #NOT_A_STATUS_PAGE} when it answers with something that is not a
 * status page.
 */
public class MetadataFetchTask extends MetadataTask<String, ShoutcastMetadata> {

    /** Listener of a MetadataFetchTask, called on the main thread. */
    public interface LoadListener {

        /** The stream's status; ShoutcastMetadata.empty() after a failure. */
        void onMetadataLoaded(ShoutcastMetadata metadata);

        /**
         * The status page of the stream at {@code address} (the address the task was given) could not
         * be had; {@code errorCode} says why.
         */
        void onError(String address, int errorCode);
    }

    static final int NO_ANSWER = -1;
    static final int NOT_A_STATUS_PAGE = -3;

    private final LoadListener listener;
    private String address;
    private int errorCode;

    public MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamAddresses) {
        // Kept in a field because onPostExecute gets only the result, not the address it needs for
        // onError.
        address = streamAddresses[0];
        String page = null;
        try {
            // 7.html sits at the root of the stream's host
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(address), "/7.html").openConnection();
            // A Shoutcast server sends its status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed address lands here too, because MalformedURLException is an IOException.
            errorCode = NO_ANSWER;
            return null;
        }
        ShoutcastMetadata metadata = page == null ? null : parse(page);
        if (metadata == null)
            errorCode = NOT_A_STATUS_PAGE;
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onError(address, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            // The whole body is buffered and then decoded as UTF-8.
            return bytes.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    /**
     * The figures of a status page, e.g. {@code <html><body>3,1,7,100,2,128,Artist - Song</body></html>}
     * (current listeners, status, peak, max, unique listeners, bitrate, song: the song may itself hold
     * commas); null when the page is not one.
     */
    private static ShoutcastMetadata parse(String page) {
        // Tags are stripped before splitting. The limit of 7 keeps every comma after the sixth
        // inside the song, so "Artist, Band - Song" stays whole in fields[6].
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        int[] figures = new int[6];
        try {
            // Each of the first six fields must parse as an int after trimming. Example: " 3"
            // becomes 3, while "n/a" makes the whole page count as not a status page.
            for (int i = 0; i < figures.length; i++)
                figures[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                fields[6]);
    }
}
