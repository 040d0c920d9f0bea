package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it is not queued behind running work.
 */
public class Audio260800_PlaylistManager extends IntentService
{
    /**
     * Shared with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread and read on the worker thread, hence volatile. Once set, it stays
     * true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder builder;
    /**
     * Every change goes through setStatus, which also stores it where readStatus can see it from
     * another component.
     */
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
    private Playlist loadPlaylistFile(final String s, final long n) {
        Playlist read = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, s);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // a non-positive maximum age means the file never goes stale
                    if (n > 0L) {
                        if (currentTimeMillis - loader.lastModified < 0L || currentTimeMillis - loader.lastModified > n) {
                            this.setStatus(PlaylistStatus.STALE);
                            return read;
                        }
                    }
                    read = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return read;
    }
    
    /**
     * A missing key gives UNKNOWN. A stored name must match a PlaylistStatus constant, or valueOf
     * throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus forName = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garsavio.rhomairama.Audio260800.PlaylistManager", 0);
        if (sharedPreferences == null) {
            return forName;
        }
        if (sharedPreferences.contains("STATUS")) {
            forName = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", forName.name()));
        }
        return forName;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio260800_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null list or a null or empty filename fails the same way as an IOException: ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(final Playlist list, final String s) {
        if (list != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            if ((this.loader = new Playlist.PlaylistLoader(list)) == null) {
                return;
            }
            try {
                this.loader.write(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", s);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.garsavio.rhomairama.Audio260800.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status, so set it before calling; receivers tell a cancel
     * from an error by it.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here too, since an expand can end in a save when SAVE_AFTER_EXPANDING is
     * set.
     */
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
        // The loader is not flagged as cancelled while status is SAVING.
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
                final String stringExtra = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
                if (stringExtra != null && !"".equals(stringExtra)) {
                    // The maximum age defaults to 86400000 ms, which is 24 hours.
                    final Playlist loadPlaylistFile = this.loadPlaylistFile(stringExtra, intent.getLongExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // A CANCEL, a cancelled loader or a cancelled builder discards the result and
                    // reports CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (loadPlaylistFile != null) {
                            if (loadPlaylistFile != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory("android.intent.category.DEFAULT");
                                // Set before broadcasting, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                setCurrentPlaylist(loadPlaylistFile);
                                intent2.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", stringExtra);
                                this.sendBroadcast(intent2);
                            }
                        }
                        else {
                            final Intent intent3 = new Intent();
                            intent3.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            // Carries the status left by loadPlaylistFile, such as STALE or
                            // NOT_FOUND.
                            intent3.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", this.status.name());
                            intent3.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", stringExtra);
                            this.sendBroadcast(intent3);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(stringExtra, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                }
            }
            else if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding needs a playlist already loaded; without one it reports
                // ERROR_EXPANDING with no id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    // Kept for the error broadcasts below.
                    final String id = currentPlaylist.id;
                    // A missing resource id reads as 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int int1 = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int int2 = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int int3 = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int int4 = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean b = !"".equals(stringExtra2) && intent.getBooleanExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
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
                            this.builder = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                            if (this.builder != null) {
                                try {
                                    final String[] stringArray = resources.getStringArray(int1);
                                    final String[] stringArray2 = resources.getStringArray(int2);
                                    final String[] stringArray3 = resources.getStringArray(int3);
                                    final String[] stringArray4 = resources.getStringArray(int4);
                                    // Everything except the tracks is copied from the current
                                    // playlist.
                                    this.builder.loadMode = currentPlaylist.loadMode;
                                    this.builder.shuffleMode = currentPlaylist.shuffleMode;
                                    this.builder.repeatMode = currentPlaylist.repeatMode;
                                    this.builder.ownerClassName = currentPlaylist.ownerClassName;
                                    playlist = this.builder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                                } catch (Resources.NotFoundException e) {
                                    // An id that names no string array builds nothing: ERROR_EXPANDING below.
                                }
                            }
                        }
                    }
                    // A builder cancel is checked first, so it reports CANCELLED_EXPANDING even
                    // when a playlist was built.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // Set before broadcasting, as in LOAD.
                            setCurrentPlaylist(playlist);
                            intent4.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(intent4);
                        }
                        if (b) {
                            // Runs after the EXPANDED broadcast on the same thread, and its status
                            // replaces EXPANDED.
                            this.savePlaylist(playlist, stringExtra2);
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
                this.setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.garsavio.rhomairama.Audio260800.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null && "com.garsavio.rhomairama.Audio260800.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This sets the flags and stops the service at once. The intent still goes to the
            // queue through super, where onHandleIntent does nothing with it.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
