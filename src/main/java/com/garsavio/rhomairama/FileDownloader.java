/*
 * onStartCommand runs on the main thread, notes a cancel and then queues every intent, the CANCEL
 * ones included. onHandleIntent runs them one by one on the worker thread. The two threads share
 * currentUri and cancelled, which is why both are volatile. Each download ends with exactly one of
 * ERROR, CANCELLED or DOWNLOADED, sent after the connection is closed and the part file removed.
 */
package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one intent at a time on its worker thread.
 * ACCEPT_HEADER is sent as the Accept header; an answer whose type is one of
 * UNACCEPTABLE_MIME_TYPES is refused. OVERWRITE false keeps a file already at TO_PATH as the
 * download. The body goes to TO_PATH + ".part" and is renamed to TO_PATH once whole, so no part
 * of a file is left at TO_PATH. The action CANCEL with FROM_URI stops the running download of
 * that address: it is taken in onStartCommand, as the worker thread is busy downloading.
 * Broadcasts DOWNLOADING {FROM_URI, TO_PATH}, then DOWNLOADED {FROM_URI, TO_PATH, AUTOPLAY},
 * CANCELLED {FROM_URI} or ERROR {FROM_URI, ERROR_MESSAGE}.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onStartCommand.
     */
    private volatile String currentUri; // address being downloaded
    /**
     * Set on the main thread and read by the copy loop on the worker thread.
     */
    private volatile boolean cancelled; // true when the download of currentUri is to stop

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel counts only for the address being downloaded right now. A cancel for an address
        // still waiting in the queue is dropped, and that download runs later.
        if (intent != null && "com.garsavio.rhomairama.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI");
            if (uri != null && uri.equals(this.currentUri)) {
                this.cancelled = true;
            }
        }
        // super queues the intent, so a CANCEL also reaches onHandleIntent, which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent broadcast(String name, String uri) {
        Intent intent = new Intent("com.garsavio.rhomairama.FileDownloader.broadcast." + name);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", uri);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action is skipped, not only CANCEL, so downloads must be sent without
        // one.
        if (intent.getAction() != null) {
            return; // CANCEL, already acted on
        }
        String uri = intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI");
        String path = intent.getStringExtra("com.garsavio.rhomairama.extra.TO_PATH");
        String accept = intent.getStringExtra("com.garsavio.rhomairama.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.garsavio.rhomairama.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(path);
        File part = new File(path + ".part");
        // Cleared before currentUri is set, so a cancel left over from the last download cannot
        // stop this one.
        this.cancelled = false;
        this.currentUri = uri;
        sendBroadcast(broadcast("DOWNLOADING", uri).putExtra("com.garsavio.rhomairama.extra.TO_PATH", path));
        String errorMessage = null;
        boolean stopped = false; // the cancel as it stood when the body ended
        HttpURLConnection connection = null;
        try {
            // With OVERWRITE false and a file already there, nothing is fetched, no error is set
            // and stopped stays false, so DOWNLOADED is sent at once.
            if (intent.getBooleanExtra("com.garsavio.rhomairama.extra.OVERWRITE", false) || !file.exists()) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives
                // "", which is refused only if the list holds "".
                String type = connection.getContentType() != null
                        ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
                // Example: 204 / 100 = 2 passes, while 301, 404 and 500 give 3, 4 and 5 and become
                // errors.
                if (code / 100 != 2) {
                    errorMessage = getString(R.string.download_http_error, code);
                } else if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                    errorMessage = getString(R.string.download_refused_type, type);
                } else {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // The flag is checked before each read, so a cancel stops the copy within
                        // one 8 KB buffer. What has arrived stays only in the part file.
                        for (int n; !this.cancelled && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // Read after both streams are closed, so a cancel that lands after the last
                    // read still counts.
                    stopped = this.cancelled;
                    // A failed rename is turned into an IOException, so it is reported as ERROR.
                    if (!stopped && !part.renameTo(file)) {
                        throw new IOException(part + " was not renamed to " + file);
                    }
                }
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in every case, so a later cancel for this address is ignored.
            this.currentUri = null;
        }
        // Runs on every path. After a successful rename the part file is gone and the delete just
        // returns false.
        part.delete();
        // An error wins over a cancel, and only one of the three broadcasts is sent.
        if (errorMessage != null) {
            sendBroadcast(broadcast("ERROR", uri).putExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE", errorMessage));
        } else if (stopped) {
            sendBroadcast(broadcast("CANCELLED", uri));
        } else {
            sendBroadcast(broadcast("DOWNLOADED", uri)
                    .putExtra("com.garsavio.rhomairama.extra.TO_PATH", path)
                    .putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", intent.getBooleanExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false)));
        }
    }
}
