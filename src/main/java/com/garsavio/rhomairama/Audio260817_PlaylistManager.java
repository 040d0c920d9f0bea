package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * each result as a broadcast. CANCEL is acted on in onStartCommand() instead. Status is also
 * persisted so other components can query it.
 */
public class Audio260817_PlaylistManager extends IntentService {

    public Audio260817_PlaylistManager() {
        super("Audio260817_PlaylistManager");
    }

    /**
     * These fields are volatile because onStartCommand() and onDestroy() write them on the main
     * thread while onHandleIntent() reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service while the process
     * lives. LOAD and EXPAND replace it, EXPAND reads it as its template, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // This runs in same thread as onHandleIntent() - i.e. within this
    // worker thread.
    // Returns loaded Playlist if it is fresh enough, otherwise null;
    // sets "status" unless the loader was cancelled.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The field is assigned before open() starts so a CANCEL arriving mid-read can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();    // So we can cancel later.
        if (loader != null) {
            try {
                // The time is taken before reading, so time spent in open() does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // This local shadows the field "cancelled". On cancel or failure without an
                // exception, status is left at whatever the caller last set.
                boolean cancelled = (loader.isCancelled() || loader.isFailed());
                if (!cancelled) {
                    long playlistAgeMillisecs = now - loader.lastModified;
                    // A maxAge of 0 or less disables the check. A negative age (timestamp in the
                    // future) counts as stale. For example, with maxAge 86400000 and a file 25 h
                    // old, the age is 90000000, which is greater than maxAge, so the result is
                    // STALE.
                    boolean tooOld = ((maxAgeMillisecs > 0) &&
                            ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)));
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Read the last saved PlaylistStatus from SharedPreferences,
    // or UNKNOWN if none was saved.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                                        "com.garsavio.rhomairama.Audio260817.PlaylistManager",
                                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a PlaylistLoader to save from a Playlist.
            loader = new Playlist.PlaylistLoader(playlist);

            // Write to file.
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // filename is required extra.
                    broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist

    // Save PlaylistStatus to SharedPreferences
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.garsavio.rhomairama.Audio260817.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the last setStatus(), so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is required extra.
        broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", status.name());
        // filename is optional extra.
        if (filename != null) {
            broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
        }
        // playlistId is optional extra.
        if (playlistId != null) {
            broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status helpers read the persisted status, not the field, so they work from any Context
     * while the service is not running. A status such as EXPANDING left by a killed process is
     * still reported.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not marked cancelled here, so a write in progress is left
        // alone. CANCEL in onStartCommand() marks it regardless.
        if (status != PlaylistStatus.SAVING) {
            // Cancel file load if it was executing.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED; // return ASAP.
                }
            }
        }
        if (expander != null) {
            // Cancel playlist expansion if it was executing.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        boolean saveAfterExpanding = false;

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
                // The default is a day. Pass 0 or less to accept a playlist of any age.
                long maxAgeMillisecs = intent.getLongExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename gives ERROR_LOADING without attempting a read.
                if ((filename != null) && !"".equals(filename)) {

                    Playlist fresh = loadPlaylist(filename, maxAgeMillisecs);

                    // This is checked after loading because CANCEL can arrive during open(). The
                    // expander test also sees an expander left from an earlier EXPAND in this
                    // instance.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        // If we were cancelled or loader was cancelled,
                        // report a cancelled status even if a Playlist
                        // was returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (fresh != null) {
                        // Send intent PLAYLIST_LOADED with filename as extra.
                        if (fresh != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is set before the broadcast so receivers can fetch it
                            // with getCurrentPlaylist().
                            setCurrentPlaylist(fresh);
                            // filename is required extra.
                            broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send intent PLAYLIST_NOT_LOADED with status and filename as extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is required extra.
                        broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", status.name());
                        // filename is required extra.
                        broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current "template" playlist using the
                // string array resources named in the extras.

                Playlist template = getCurrentPlaylist();

                // Expansion needs a playlist already set by LOAD or a previous EXPAND.
                if (template != null) {

                    String templateId = template.id;

                    // Resource ids default to 0. getStringArray() throws
                    // Resources.NotFoundException for an invalid id, so a missing extra ends in
                    // ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
                    // A null filename still allows true here, because "".equals(null) is false.
                    // savePlaylist() then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expanded = null;

                    // "cancelled" is never reset, so after a CANCEL this instance reports every
                    // EXPAND as cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        // Nothing is built, so a builder left from an earlier EXPAND must not report the
                        // cancel a second time below.
                        expander = null;
                    } else if (template != null) {
                        Resources res = this.getResources();
                        if (res != null) {

                            expander = new Playlist.Builder(template.id, template.name);
                            if (expander != null) {

                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] tracktypes = res.getStringArray(trackTypesResId);

                                    // Copy settings from template.
                                    expander.loadMode = template.loadMode;
                                    expander.shuffleMode = template.shuffleMode;
                                    expander.repeatMode = template.repeatMode;
                                    expander.ownerClassName = template.ownerClassName;

                                    // Expand template into a new Playlist.
                                    expanded = expander.addTracks(files, titles, descriptions, tracktypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // An id that names no string array builds nothing: ERROR_EXPANDING below.
                                }
                            }
                        }
                    }

                    // If we were cancelled, report a cancelled status
                    // even if a Playlist was returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send intent PLAYLIST_EXPANDED with playlist id as extra.
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one, so a later EXPAND
                            // uses it as its template.
                            setCurrentPlaylist(expanded);
                            // playlist id is required extra.
                            broadcastIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Write a Playlist to file.
                String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");

                // This saves whatever is current. If nothing is set, the result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand(), so no-op.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent() is still busy. The CANCEL intent is still queued and reaches
     * onHandleIntent() as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle CANCEL here, since onHandleIntent may not get to it
        // in time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag stays true for the rest of this service instance.
                cancelled = true;   // so onHandleIntent can return ASAP.
                if (loader != null) {
                    // Cancel file load or save if it was executing.
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED; // return ASAP.
                }
                if (expander != null) {
                    // Cancel playlist expansion if it was executing.
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued,
                // and onDestroy() then cancels any running task.
                stopSelf();     // kill Service as soon as we can now.
            }
        }

        // super queues the intent for onHandleIntent() and returns the start mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
