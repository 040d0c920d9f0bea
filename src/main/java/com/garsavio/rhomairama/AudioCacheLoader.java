/*
 * Answers every request with exactly one broadcast whose action ends in LOADED or ERROR and which
 * carries FILENAME, so a caller can match the reply to the file it asked for. IntentService
 * handles requests one at a time.
 */
package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the file FILENAME of the app's files folder (see AudioCacheSaver), on
 * its worker thread. Broadcasts LOADED with FILENAME and the map as AUDIO_CACHE (an empty map
 * while no such file exists yet), or ERROR with FILENAME when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
        AudioCacheMap cache = null;
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8192-byte chunks until read returns -1. For example, a 20000-byte file takes
            // reads of 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            cache = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } catch (FileNotFoundException e) {
            // Only a missing file becomes an empty cache. This catch must come before the
            // IOException one, because FileNotFoundException is a subclass of IOException.
            cache = new AudioCacheMap();
        } catch (IOException | org.json.JSONException e) {
            // the ERROR broadcast tells of it
        }
        // cache is non-null only after a successful parse or a missing file, and that selects
        // LOADED. An unreadable or unparsable file leaves cache null, which gives ERROR with no
        // map attached.
        Intent broadcast = new Intent("com.garsavio.rhomairama.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.garsavio.rhomairama.extra.FILENAME", fileName);
        if (cache != null) {
            broadcast.putExtra("com.garsavio.rhomairama.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
