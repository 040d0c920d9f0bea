/*
 * Keeps an in-memory audio cache keyed by URI and coordinates three helper services by sending
 * them start intents and reacting to their result broadcasts. Store calls are forwarded to the
 * wrapped cache, each returning a neutral value once the cache has been dropped. Downloads go to
 * FileDownloader, and cache files are written by AudioCacheSaver and read by AudioCacheLoader;
 * inner receivers turn their results into cache updates and into this service's own broadcasts.
 * The loaded, loading, saving and pending file names let switchCache save the current cache first
 * and load the requested file only after the save reports back. onCreate must run before any work,
 * because it installs the status-forwarding listener and registers the receivers.
 */
package com.garsavio.rhomairama;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
implements AudioCacheStore {
    private final Handler handler = new Handler();
    private String loadedFileName = ""; // name of the file that contains the currently loaded cache of items
    private String loadingFileName; // name of the file which will contain the loaded cache
    private String pendingFileName = ""; // name of the file to be loaded after the currently loaded cache is saved
    private boolean loading; // true when a file is loading
    private String savingFileName; // name of the file which will contain the saved cache
    private boolean saving; // true when a file is being saved
    /**
     * Each receiver is registered in onCreate and unregistered and set to null in onDestroy; a
     * non-null value means it is currently registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * External listener. It is never handed to the cache; the service's own listener on the cache
     * forwards to it, so it stays attached when a load replaces the cache.
     */
    private StatusListener statusListener;
    /**
     * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
     * delegating method checks it first.
     */
    private AudioCacheStore cache;

    /**
     * Starts with an empty map so the store methods work before any file is loaded; onCreate
     * replaces it only if it is null or the EMPTY instance.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * From API 33 the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps away from these
     * receivers; earlier versions lack this overload and use the plain one.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Empty names and a name already being saved are skipped, so repeated requests for the same
     * file do not start duplicate saves. A different name overwrites savingFileName, so only that
     * newer save's result broadcast is acted on. The cast requires the wrapped store to be an
     * AudioCacheMap, because it travels as an intent extra.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && this.cache != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.garsavio.rhomairama.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.garsavio.rhomairama.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFileName = fileName;
            this.startService(intent);
        }
    }

    /**
     * Each store method below delegates to the wrapped cache and falls back to an empty item,
     * empty string, false or NONE when the cache is null.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (this.cache != null) {
            return this.cache.getCacheDirPath();
        }
        return "";
    }

    /**
     * Only stores the reference; the forwarding listener installed in onCreate and after each load
     * reads this field at call time.
     */
    @Override
    public final void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public final void setItemValue(String uri, int value) {
        if (this.cache != null) {
            this.cache.setItemValue(uri, value);
        }
    }

    @Override
    public final void setItemValueStatus(String uri, int value, CacheItem.CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setItemValueStatus(uri, value, cacheStatus);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus cacheStatus) {
        if (this.cache != null) {
            this.cache.setStatus(uri, cacheStatus);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setItemFlag(uri, downloaded);
        }
    }

    /**
     * Returns true once a result is reported or a download is requested, not when a file has
     * arrived; false means a bad input, no cache, or no network. For example, a cached uri whose
     * file still exists gets READY and an ALREADY_IN_CACHE broadcast with no download, but if its
     * file is gone it falls through and downloads again.
     */
    public final boolean downloadAudio(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getFilePath(uri);
            File file = new File(path);
            if (file.exists()) {
                this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", uri);
                intent.putExtra("com.garsavio.rhomairama.extra.TO_PATH", path);
                intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", autoplay);
                this.sendBroadcast(intent);
                return true;
            }
        }
        // Without a network the item's status is left unchanged and false is returned.
        if (NetworkState.isAvailable()) {
            this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
            // The cache directory must exist before the downloader writes into it.
            new File(this.cache.getCacheDirPath()).mkdirs();
            // The generated path is stored on the item first, so TO_PATH below reads it back from
            // the cache and matches what the item records.
            this.cache.setFilePath(uri, this.cache.generatePath(uri));
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", uri);
            intent.putExtra("com.garsavio.rhomairama.extra.TO_PATH", this.cache.getFilePath(uri));
            intent.putExtra("com.garsavio.rhomairama.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.garsavio.rhomairama.extra.OVERWRITE", overwrite);
            // The downloader receives these MIME types as unacceptable, so an HTML response is not
            // accepted as audio.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.garsavio.rhomairama.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            this.startService(intent);
            return true;
        }

        return false;
    }

    /**
     * Used by the loader and saver receivers and by downloader errors without a message; FILE is
     * sent empty because no uri applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status goes out as the enum name, so listeners compare strings rather than enum values.
     */
    final void broadcastStatus(String uri, CacheItem.CacheStatus cacheStatus) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.garsavio.rhomairama.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    /**
     * Carries both the uri and a readable message; used for downloader errors and failed
     * deletions.
     */
    private void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garsavio.rhomairama.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    /**
     * Each broadcast helper below builds an intent with the DEFAULT category, matching the
     * category the service's own filters in onCreate require.
     */
    private void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", uri);
        intent.putExtra("com.garsavio.rhomairama.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", uri);
        intent.putExtra("com.garsavio.rhomairama.extra.TO_PATH", path);
        this.sendBroadcast(intent);
    }

    /**
     * Passes the autoplay flag from the original request through the downloader and back out to
     * listeners.
     */
    private void broadcastDownloaded(String uri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", uri);
        intent.putExtra("com.garsavio.rhomairama.extra.TO_PATH", path);
        intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    /**
     * Sent only after the loaded map has replaced the cache, so listeners that query the service
     * see the new items.
     */
    private void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        if (this.cache != null) {
            return this.cache.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        if (this.cache != null) {
            return this.cache.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        if (this.cache != null) {
            return this.cache.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final String getLocalName(String uri) {
        if (this.cache != null) {
            return this.cache.getLocalName(uri);
        }
        return "";
    }

    @Override
    public final String generatePath(String uri) {
        if (this.cache != null) {
            return this.cache.generatePath(uri);
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the file; the cache itself is swapped only when the matching
     * LOADED broadcast arrives. A request for the name already loading is ignored. If the name was
     * pending, pending is cleared so the saver receiver does not load it a second time.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && this.cache != null && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garsavio.rhomairama.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Requires a non-null name; an empty one is ignored. With nothing loaded the file loads at
     * once. Otherwise, for example with "a.dat" loaded, switchCache("b.dat") records "b.dat" as
     * pending and saves "a.dat", and the saver receiver loads "b.dat" once the save reports back.
     * Asking for the already loaded name clears any pending switch.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                this.loadCache(fileName);
            } else if (!fileName.equals(this.loadedFileName)) {
                this.pendingFileName = fileName;
                this.saveCache(this.loadedFileName);
            } else {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * The downloader answers with a CANCELLED broadcast, which the downloader receiver turns into
     * a CANCELLED status.
     */
    public final void cancelDownload(String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus cacheStatus = this.cache.getStatus(uri);
        // only a running download is cancelled
        if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
            // The CANCEL action lets the downloader tell this request apart from a start request
            // for the same uri.
            Intent intent = new Intent("com.garsavio.rhomairama.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", uri);
            this.startService(intent);
        }
    }

    /**
     * Returns false when the uri is empty, the cache is null, or the item is not cached.
     * Otherwise it returns true before any deletion finishes. The outcome arrives
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedAudio(final String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0 || !this.cache.isCached(uri)) {
            return false;
        }
        // An item with an empty or null path is treated as handled: true is returned and nothing
        // changes.
        final String path = this.cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // Deletion runs in DeleteFileTask, and its callback reports success or failure
                // through broadcasts.
                DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback(){

                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            // The flag is cleared and the status set to READY, so the item stays
                            // in the cache but is no longer counted as downloaded. A service
                            // destroyed meanwhile has no cache left to update.
                            if (AudioCacheService.this.cache != null) {
                                AudioCacheService.this.cache.setItemFlag(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                            }
                            AudioCacheService.this.broadcastDeleted(uri, path);
                        } else {
                            // The message is formatted with the file path, while FILE carries the
                            // uri.
                            AudioCacheService.this.broadcastError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteFileTask.execute(path);
            } else {
                this.cache.setItemFlag(uri, false);
                this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Shared by the loader and saver receivers; FILENAME identifies which cache file was
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garsavio.rhomairama.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garsavio.rhomairama.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Bound clients get this instance through ServiceBinder and call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Keeps a cache that already holds items and replaces only a missing one or the EMPTY
        // instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Every status change on the cache is re-broadcast as STATUS_CHANGE first and then passed
        // to the external listener, if one is set.
        this.cache.setStatusListener(new StatusListener(){

            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus cacheStatus) {
                AudioCacheService.this.broadcastStatus(uri, cacheStatus);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(uri, cacheStatus);
                }
            }
        });
        // Each receiver is created and registered only if absent, so a repeated onCreate does not
        // register a second copy.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsavio.rhomairama.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garsavio.rhomairama.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garsavio.rhomairama.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garsavio.rhomairama.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsavio.rhomairama.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garsavio.rhomairama.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garsavio.rhomairama.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, intentFilter);
                // Save and load state is reset only when a receiver is newly registered, so
                // results from before registration cannot match a stale name.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsavio.rhomairama.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garsavio.rhomairama.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garsavio.rhomairama.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, and saving is reset so saveCache is not blocked by a
     * leftover savingFileName. Any result broadcasts from this last save or from pending loads are
     * no longer received.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Writes the current cache back to the file it came from; with nothing loaded the name is
        // empty and no save starts. This has to happen before the cache is set to null, since
        // saveCache requires a cache.
        this.saveCache(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setStatusListener(null);
        }
        this.cache = null;
    }

    /**
     * The intent and its action must be non-null, because the action is compared with equals
     * directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garsavio.rhomairama.AudioCache.action.START")) {
            // no work for this action
        } else if (action.equals("com.garsavio.rhomairama.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Without a FILENAME extra, SAVE_CACHE and LOAD_CACHE fall back to the same
                // default cache file.
                fileName = "com.garsavio.rhomairama_cache.dat";
            }
            this.saveCache(fileName);
        } else if (action.equals("com.garsavio.rhomairama.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.garsavio.rhomairama_cache.dat";
            }
            this.loadCache(fileName);
        } else if (action.equals("com.garsavio.rhomairama.AudioCache.action.SET_ITEM")) {
            // no work for this action
        } else if (action.equals("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, which downloadAudio rejects; OVERWRITE and AUTOPLAY
            // default to false.
            this.downloadAudio(intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI"), intent.getBooleanExtra("com.garsavio.rhomairama.extra.OVERWRITE", false), intent.getBooleanExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false));
        } else if (action.equals("com.garsavio.rhomairama.AudioCache.action.DELETE")) {
            // A missing FROM_URI gives null, which deleteCachedAudio rejects with false.
            this.deleteCachedAudio(intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every branch acts only when FILENAME matches loadingFileName, so results from loads that
     * were superseded are ignored.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsavio.rhomairama.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = fileName;
                    // The loaded map replaces the cache and the loaded name is updated first;
                    // statuses on the old map stop being reported.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.garsavio.rhomairama.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    // The new map is given the same forwarding listener, so status changes keep
                    // being re-broadcast and passed to the external listener.
                    AudioCacheService.this.cache.setStatusListener(new StatusListener(){

                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheStatus cacheStatus) {
                            AudioCacheService.this.broadcastStatus(uri, cacheStatus);
                            if (AudioCacheService.this.statusListener != null) {
                                AudioCacheService.this.statusListener.onStatusChanged(uri, cacheStatus);
                            }
                        }
                    });
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.garsavio.rhomairama.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // On cancel or error the previous cache and loadedFileName stay in place; only
                    // the loading state is cleared.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.garsavio.rhomairama.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Uses the cache without a null check because onDestroy unregisters this receiver before
     * dropping the cache. Every branch ignores uris the cache does not contain.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check stands apart from the chain below, and a DOWNLOADING action matches none
            // of its branches.
            if ("com.garsavio.rhomairama.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String path = intent.getStringExtra("com.garsavio.rhomairama.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            }
            if ("com.garsavio.rhomairama.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String path = intent.getStringExtra("com.garsavio.rhomairama.extra.TO_PATH");
                    // The downloaded flag is set before the status, so code reacting to DOWNLOADED
                    // already sees the item as cached.
                    AudioCacheService.this.cache.setItemFlag(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false);
                    AudioCacheService.this.broadcastDownloaded(uri, path, autoplay);
                }
            } else if ("com.garsavio.rhomairama.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    // Only the status changes here; any notice of the cancel reaches listeners
                    // through the status listener.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.garsavio.rhomairama.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garsavio.rhomairama.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with the uri; otherwise the generic error
                    // is sent with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastError(uri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Saved, cancelled and failed saves all clear the saving state and then start any pending
     * load, so a switchCache goes ahead even when the save did not succeed.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsavio.rhomairama.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
                // Results whose FILENAME is not the latest requested save are ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        // Cleared again because loadCache leaves pending set when it skips a name
                        // that is already loading.
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.garsavio.rhomairama.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.garsavio.rhomairama.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavio.rhomairama.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }
}
