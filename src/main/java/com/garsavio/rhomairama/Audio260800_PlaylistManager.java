/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, one queued request at a time on its worker thread. The result of a load
 * or expand goes into a static current playlist that every action and outside callers share. Each
 * step of progress goes through setStatus, which keeps the status in a field and also writes it to
 * SharedPreferences so static helpers can query it without a service instance. Outcomes are
 * announced by broadcast, and a CANCEL request is caught in onStartCommand before it is queued, so
 * it can stop work that is already running.
 */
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

public class Audio260800_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and callers: a LOAD or EXPAND replaces it, and SAVE and EXPAND read
     * it, so an EXPAND only works after something has set it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile. Nothing on an instance clears the flag once it is set, so any later LOAD or
     * EXPAND on the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder builder;
    private volatile PlaylistStatus status;
    
    public Audio260800_PlaylistManager() {
        super("Audio260800_PlaylistManager");
        this.cancelled = false;
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio260800_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns null when the loader is cancelled or failed, or the file is stale, missing or
     * unreadable; the status says which. Example: with maxAge 86400000 (24 h), a file written 25 h
     * ago is STALE and not read. A timestamp in the future also counts as stale.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while open or read is running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A loader that was cancelled or failed during open gets no status here, so the
                // status stays as the caller left it, and null is returned.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // a non-positive maximum age means the file never goes stale
                    if (maxAgeMillis > 0L) {
                        if (currentTimeMillis - loader.lastModified < 0L || currentTimeMillis - loader.lastModified > maxAgeMillis) {
                            this.setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that setStatus writes, so this works from any context,
        // even when no service is running.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garsavio.rhomairama.Audio260800.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return status;
        }
        if (sharedPreferences.contains("STATUS")) {
            // The stored text goes through Enum.valueOf, so a name that matches no PlaylistStatus
            // constant makes it throw.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio260800_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename fails the same way as an IOException:
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being written; onDestroy skips cancelling it while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on bad input and after an IOException; with a null filename the error
        // broadcast simply has no FILENAME extra.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field is set first, so a broadcast sent right after this call carries the new
        // status. commit writes to disk synchronously, so readStatus sees the value once this
        // returns.
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.garsavio.rhomairama.Audio260800.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // STATUS is always present; FILENAME and PLAYLIST_ID are added only when given, so a
        // receiver must allow for either to be missing.
        intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
        // both return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a write in progress is not marked cancelled;
        // only a load that is running or pending is stopped.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                // A null or empty filename skips the file and ends in ERROR_LOADING. The maximum
                // age falls back to one day when the intent gives none.
                final String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylistFile(filename, intent.getLongExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                    // A CANCEL, a cancelled loader or a cancelled builder discards the result and
                    // reports CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist is published before the broadcast, so a receiver
                                // that calls getCurrentPlaylist already gets the new one.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // STATUS tells a receiver why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader failed while opening.
                            notLoadedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the playlist left by an earlier LOAD or EXPAND; if there is
                // none, it ends in ERROR_EXPANDING with no playlist id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // Each resource id falls back to 0, and getStringArray then throws
                    // Resources.NotFoundException. That is caught below, so no playlist is built.
                    final int filesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saving can still be asked for;
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        // Nothing is built, so a builder left from an earlier EXPAND must not report the
                        // cancel a second time below.
                        this.builder = null;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder keeps the current playlist's id and name, and the
                            // modes and owner class name copied below, so the expanded playlist
                            // replaces it under the same id.
                            this.builder = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                            if (this.builder != null) {
                                try {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.builder.loadMode = currentPlaylist.loadMode;
                                    this.builder.shuffleMode = currentPlaylist.shuffleMode;
                                    this.builder.repeatMode = currentPlaylist.repeatMode;
                                    this.builder.ownerClassName = currentPlaylist.ownerClassName;
                                    // The four arrays are passed in step, so their order and
                                    // lengths must match what addTracks expects.
                                    playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // An id that names no string array builds nothing: ERROR_EXPANDING below.
                                }
                            }
                        }
                    }
                    // A cancelled builder wins even when build returned a playlist, so the result
                    // is dropped and not published.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the expanded broadcast, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist moves this straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.garsavio.rhomairama.Audio260800.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier request. It marks whichever loader
        // and builder the fields hold at that moment.
        if (intent != null && "com.garsavio.rhomairama.Audio260800.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // The intent is still passed to super below, so the CANCEL is also queued and then
            // handled as a no-op.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
