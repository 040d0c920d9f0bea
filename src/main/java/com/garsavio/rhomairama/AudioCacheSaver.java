/*
 * Always sends exactly one broadcast per request, so a caller matching on FILENAME gets a reply
 * either way. Requests run one at a time on the IntentService worker.
 */
package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map of AUDIO_CACHE, as JSON, to the file FILENAME of the app's files folder,
 * on its worker thread. Broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.garsavio.rhomairama.extra.AUDIO_CACHE");
        // result becomes SAVED only once write returns, so any exception before that leaves ERROR.
        String result = "ERROR";
        // MODE_PRIVATE replaces the file's earlier contents, so each save holds the whole map.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            // The bytes are UTF-8, the encoding AudioCacheLoader decodes with.
            out.write(cache.toJson().getBytes("UTF-8"));
            result = "SAVED";
        } catch (IOException | org.json.JSONException e) {
            // the ERROR broadcast tells of it
        }
        Intent broadcast = new Intent("com.garsavio.rhomairama.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.garsavio.rhomairama.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
