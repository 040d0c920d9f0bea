/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the extras, picks the public folder, copies the bytes from the stream that open chooses,
 * registers the copy with RingtoneManager, and reports the outcome in every case by one broadcast.
 */
package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Makes a track the ringtone, notification sound or alarm sound (extra RINGTONE_TYPE, a
// RingtoneManager type): the track of extra AUDIO_ITEM (an asset under extra AUDIO_FOLDER, a file
// or a web address) is copied into the shared folder of that kind of sound, and RingtoneManager
// makes the copy the default. It then broadcasts RINGTONE_SET, or ERROR when that failed.
public class SetRingtoneService extends IntentService {

    private final static String PREFIX = "com.garsavio.rhomairama.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE extra means a phone ringtone, and any type other than alarm or
        // notification also goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            String kind = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(kind);
            dir.mkdirs();
            // The copy keeps the last path segment of the track's address, so "music/bell.mp3"
            // becomes bell.mp3 in that folder; an existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
        } catch (IOException | RuntimeException e) {
            result = PREFIX + "ERROR";
        }
        // With the DEFAULT category added, only receivers whose intent filter lists that category
        // get the broadcast.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset sits under folder when one is given: folder "tones" and uri "bell.mp3" open
            // tones/bell.mp3.
            return getAssets().open((folder != null && !"".equals(folder)) ? folder + '/' + item.uri : item.uri);
        }
        // Non-asset tracks are read from the web when the address is one, otherwise as a local
        // file path.
        return item.hasWebUri() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
