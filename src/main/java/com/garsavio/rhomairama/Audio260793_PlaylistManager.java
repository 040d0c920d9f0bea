/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each result by broadcast. A LOAD reads a playlist file, refuses it when it is older
 * than a caller-given limit, and makes it the static current playlist. An EXPAND rebuilds that
 * playlist with tracks from four string-array resources and may save the result, and a SAVE writes
 * the current playlist to a named file. Every step records a PlaylistStatus in a field and in a
 * private preferences file that the static helpers read. A CANCEL intent is handled in
 * onStartCommand on the main thread, flagging the service, loader and builder while the worker is
 * busy.
 */
package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260793_PlaylistManager extends IntentService {
	
	// The Playlist that this IntentService is currently working on.
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread; loader holds the loader made by the latest
	 * load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set to true by a CANCEL intent; LOAD and EXPAND check it before building and after their
	 * work finishes.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value given to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so the status has to be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio260793_PlaylistManager() {
		// The name given here becomes the name of the worker thread that runs onHandleIntent.
		super("Audio260793_PlaylistManager");
	}
	
	/**
	 * currentPlaylist is static, so it outlives each intent and each service instance: LOAD and
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist read from filename, or null, with the reason for a null left in status:
	 * STALE, NOT_FOUND, ERROR_LOADING, or the caller's LOADING when the loader reports cancelled
	 * or failed after opening.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
	    this.loader = new Playlist.PlaylistLoader();
	    Playlist result = null;
	    if (this.loader != null) {
	        try {
	            // Taken before open, so time spent opening is not counted in the file's age.
	            long now = System.currentTimeMillis();
	            this.loader.open(this, filename);
	            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
	                long age = now - this.loader.lastModified;
	                // A maxAgeMillis of zero or less disables the check. With the one-day default
	                // (86,400,000 ms), a file modified 25 hours ago has age 90,000,000 and is
	                // STALE. A lastModified later than now gives a negative age, also STALE. A
	                // stale file is never read, so the result stays null.
	                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    result = this.loader.readPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
	            }
	        } catch (FileNotFoundException ignored) {
	            // Caught ahead of IOException, its superclass, so a missing file is reported apart
	            // from other read errors.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return result;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any context can call it even when no instance of
	 * this service exists; a missing key gives UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garsavio.rhomairama.Audio260793.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The next EXPAND or SAVE works from whatever playlist is set here, null included.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the name; a null playlist or
	 * a null or empty name ends in ERROR_SAVING and an ERROR broadcast, and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Save the Playlist to device storage.
		setStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this writing loader alone, so the write can
		// finish.
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		try {
			this.loader.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		
		// Broadcast a PLAYLIST_SAVED event.
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.garsavio.rhomairama.Audio260793.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(savedIntent);
	}
	
	/**
	 * Updates the field and persists the same value; commit writes synchronously, so a getStatus
	 * call made after this returns sees the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.garsavio.rhomairama.Audio260793.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, plus the file name and playlist id only when each is
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction("com.garsavio.rhomairama.Audio260793.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A pending or running loader is cancelled unless a save is in progress; a pending or running
	 * builder is cancelled in every case.
	 */
	@Override public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();

		super.onDestroy();
	}
	
	/** {@inheritDoc} */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garsavio.rhomairama.Audio260793.PlaylistManager.action.LOAD".equals(action)) {
				// Load a Playlist.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
				// Without this extra the age limit is one day; zero or a negative value disables
				// the check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Attempt to load the Playlist.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any cancel flag overrides the load result: the service flag, the loader's
					// own state, or a cancelled builder kept from an earlier EXPAND. A playlist
					// already read is then dropped and CANCELLED_LOADING is reported.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
							((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status is already FRESH here, set by loadPlaylist, and the new
						// playlist replaces the current one before the broadcast is sent.
						if (playlist != null) {
							// It worked!  Broadcast a PLAYLIST_LOADED event.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.garsavio.rhomairama.Audio260793.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							loadedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						} else {
							// The playlist couldn't be loaded for some reason.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.garsavio.rhomairama.Audio260793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS carries the reason loadPlaylist left, such as STALE or
							// NOT_FOUND.
							notLoadedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.garsavio.rhomairama.Audio260793.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the currently-loaded Playlist.
				
				// Make sure we have a Playlist!
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expand uses one playlist even if the static
				// field is replaced meanwhile.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String sourcePlaylistId = source.id;
					
					// Extract some information from the caller's Intent.
					final int filesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", 0);
					// A missing id extra defaults to 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException and the expand ends in ERROR_EXPANDING.
					final int titlesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
					// The empty-string test is true for a null name, so SAVE_AFTER_EXPANDING
					// without a FILENAME extra still calls savePlaylist, which reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// If cancelled, don't expand.
					Playlist playlist = null;
					// A cancel that arrived before this point skips building and reports
					// CANCELLED_EXPANDING at once; the !cancelled test at the end stops a second
					// ERROR from being sent.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						// Nothing is built, so a builder left from an earlier EXPAND must not report the
						// cancel a second time below.
						this.expander = null;
					} else if ((source != null) && (this.getResources() != null)) {
						// Expand the Playlist.
						this.expander = new Playlist.Builder(source.id, source.name);
						if (this.expander != null) {
							try {
								// Expand the Playlist.
								String[] files = this.getResources().getStringArray(filesResId);
								String[] titles = this.getResources().getStringArray(titlesResId);
								String[] descriptions = this.getResources().getStringArray(descriptionsResId);
								String[] trackTypes = this.getResources().getStringArray(trackTypesResId);
								Playlist.Builder builder = this.expander;
								// The result keeps the source's id, name, modes and owner.
								// Tracks are added from the four resource arrays.
								builder.loadMode = source.loadMode;
								builder.shuffleMode = source.shuffleMode;
								builder.repeatMode = source.repeatMode;
								builder.ownerClassName = source.ownerClassName;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// An id that names no string array builds nothing: ERROR_EXPANDING below.
							}
						}
					}
					
					// Broadcast a PLAYLIST_EXPANDED message, and set it as the current playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						// A cancel that reached the builder during the build takes precedence over
						// any playlist it returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						// After EXPANDED, a requested save moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast a PLAYLIST_EXPANDED message.
						if (playlist != null) {
							// It worked!  Broadcast the expanded Playlist's id.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.garsavio.rhomairama.Audio260793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							expandedIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);
						}
						
						// Save the Playlist to device storage if desired.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!this.cancelled) {
						// The playlist couldn't be expanded for some reason.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if ("com.garsavio.rhomairama.Audio260793.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current Playlist to device storage.
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.garsavio.rhomairama.Audio260793.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before super queues it,
		// so a CANCEL reaches the loader and builder of the work in progress instead of waiting
		// behind it.
		if ((intent != null) && ("com.garsavio.rhomairama.Audio260793.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			// Asks the system to stop the service; onDestroy then cancels again whatever is still
			// pending or running.
			stopSelf();
		}
		
		// Every intent, CANCEL included, is still handed to the superclass for queuing.
		return super.onStartCommand(intent, flags, startId);
	}
}
