/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from the cached one plus four string-array resources, and SAVE
 * writes the cached playlist to a file. Each outcome is reported by a broadcast in the default
 * category. CANCEL is caught in onStartCommand on the main thread, which sets a volatile flag and
 * marks the current loader or builder cancelled while the worker is still busy. Status is held in
 * a field and also committed to SharedPreferences, so the static helpers can read it from any
 * context. The last loaded or expanded playlist lives in a static field that EXPAND uses as its
 * source and SAVE writes out.
 */
package com.garsavio.rhomairama;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260785_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that holds the status, stored under prefKeyStatus as the enum
	 * constant's name.
	 */
	public static final String prefName = "com.garsavio.rhomairama.Audio260785.PlaylistManager";
	public static final String prefKeyStatus = "STATUS";

	public static final String ACTION_LOAD = "com.garsavio.rhomairama.Audio260785.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.garsavio.rhomairama.Audio260785.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.garsavio.rhomairama.Audio260785.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.garsavio.rhomairama.Audio260785.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED
		= "com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
	= "com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.garsavio.rhomairama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.garsavio.rhomairama.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.garsavio.rhomairama.PlaylistManager.extra.STATUS";

	/**
	 * Written only by CANCEL on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel the
	 * job the worker is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;

	/**
	 * Static, so it outlives this service instance; replaced on each successful LOAD or EXPAND.
	 */
	private static Playlist cachedPlaylist;

	public Audio260785_PlaylistManager() {
		super("Audio260785_PlaylistManager");
	}

	/**
	 * Get cached Playlist.
	 */
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * Returns null unless the file is read. Status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the loader reports cancelled or failed after open.
	 */
	private Playlist loadPlaylist(String filename,
		long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored before open so a CANCEL arriving during open or read can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open so age is measured against the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled or failed open leaves the playlist null and the status at LOADING.
				if (!playlistLoader.isCancelled()
					&&!playlistLoader.isFailed()) {
					// Example: now 10,000 and lastModified 4,000 give age 6,000, fresh under the
					// default one-day maximum; a lastModified later than now gives a negative age,
					// which counts as STALE.
					long age = now - playlistLoader.lastModified;
					// A maximum of zero or less turns the age check off, so any file found is
					// read.
					if ((maxAgeMilliseconds <= 0)
						|| ((age >= 0) && (age <= maxAgeMilliseconds))) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefName, MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(prefKeyStatus)) {
			status = PlaylistStatus.valueOf(
				sharedPrefs.getString(
					prefKeyStatus,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename or a null playlist writes nothing and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savingSuccess = false;
		if ((playlist != null)&&
			(filename != null)&&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a LOAD; with status SAVING, onDestroy does not cancel
			// it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent customBroadcastIntent = new Intent();
					customBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					customBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					customBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(customBroadcastIntent);
					savingSuccess = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savingSuccess) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefKeyStatus, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent customBroadcastIntent = new Intent();
		customBroadcastIntent.setAction(BROADCAST_ERROR);
		customBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		customBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			customBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			customBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(customBroadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)&&
				(playlistLoader.isRunning()
					||playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if ((playlistExpander != null)&&
			(playlistExpander.isRunning()
				||playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				Playlist playlist = null;
				if ((filename != null)&&
					!"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any cancel, from the flag, the loader or an old builder, wins: even a
					// playlist already read is dropped and CANCELLED_LOADING is reported.
					if (cancelled
						||(playlistLoader != null)
							&&
							playlistLoader.isCancelled()
						||(playlistExpander != null)
							&&
							playlistExpander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent customBroadcastIntent = new Intent();
								customBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								customBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								cachedPlaylist = playlist;
								customBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(customBroadcastIntent);
							}
						}
						else {
							// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING when the loader failed after open.
							Intent customBroadcastIntent = new Intent();
							customBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							customBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							customBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							customBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(customBroadcastIntent);
						}
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no cached playlist the branch at the end reports ERROR_EXPANDING with a
				// null id.
				Playlist source = cachedPlaylist;
				String sourceId = null;
				Playlist expanded = null;
				if (source != null) {
					sourceId = source.id;
					String filename = null;
					// Resource-id extras default to 0, which is never a valid resource id.
					// getStringArray then throws Resources.NotFoundException unless all four are
					// supplied, and the expand ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still passes here; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean shouldSave = (("".equals(filename) == false)
						&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						// Nothing is built, so a builder left from an earlier EXPAND must not report the
						// cancel a second time below.
						playlistExpander = null;
					}
					else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before the arrays are read so a CANCEL can
								// reach it during addTracks or build.
								playlistExpander = new Playlist.Builder(source.id, source.name);
								if (playlistExpander != null) {
									try {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										Playlist.Builder builder = playlistExpander;
										// The settings are copied so the expanded playlist keeps the
										// source's load, shuffle and repeat modes and owner.
										builder.loadMode = source.loadMode;
										builder.shuffleMode = source.shuffleMode;
										builder.repeatMode = source.repeatMode;
										builder.ownerClassName = source.ownerClassName;
										expanded = builder
											.addTracks(files,
												titles,
												descriptions,
												trackTypes)
											.build();
									} catch (Resources.NotFoundException e) {
										// An id that names no string array builds nothing: ERROR_EXPANDING below.
									}
								}
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks or build
					// wins over the result.
					if ((playlistExpander != null)
						&&
						playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								Intent customBroadcastIntent = new Intent();
								customBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								customBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source in the cache, so a
								// later SAVE writes the expanded one.
								cachedPlaylist = expanded;
								customBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(customBroadcastIntent);
							}
							if (shouldSave) {
								savePlaylist(expanded, filename);
							}
						}
						else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Writes whatever is cached; with no cached playlist savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(cachedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the running job at once; the same intent later reaches onHandleIntent, which ignores it.
		if ((intent != null)
			&&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop, so onDestroy may follow while a job is still in flight and
			// cancels what is left.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
