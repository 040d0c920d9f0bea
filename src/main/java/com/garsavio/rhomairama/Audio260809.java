/*
 * Shows a track list of audio items and drives a separately running audio service for play, pause,
 * seek, next, previous, shuffle and repeat. onStart binds the player service and registers three
 * broadcast receivers; from then on the receivers update the seek bar, play/pause buttons, title
 * text and list rows whenever the service or the playlist manager service reports a change, and
 * onStop undoes all of it. The playlist is either built from resource arrays in onCreate or loaded
 * or expanded by the playlist manager, whose LOADED and EXPANDED broadcasts replace the playlist
 * field and hand it to the audio service. Shuffle and repeat choices are kept in shared
 * preferences and read back by getShuffleMode and getRepeatMode. Track details come through the
 * managed-dialog pair onCreateDialog and onPrepareDialog, and the context-menu sound actions pass
 * write-settings and storage permission checks before a service sets the sound.
 */
package com.garsavio.rhomairama;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** The audio playlist activity. */
public class Audio260809 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** Creates a string naming the audio event. */
	private static String getEventName()
	{
		// Lower-cases the type word and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio260809_activity_title);
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/** {@inheritDoc} */
	@Override
 	protected void setContentView()
	{
		// onCreate looks up the controls stub, the buttons and the recycler view inside this
		// layout, so those ids must exist in it.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Acts on the audio service's broadcasts only while the service's playlist matches this
	 * activity's playlist, so news about some other playlist leaves this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Handles state changes in the AudioService:
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.garsavio.rhomairama.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.garsavio.rhomairama.extra.STATE");
					intent.getIntExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant,
					// because valueOf throws for any other string.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Playing:
						{
							// updateSeekBar re-reads duration and position and restarts the
							// once-a-second progress loop; stopping the blink timer and forcing
							// the time view visible undoes the paused blinking, which may have
							// left the view hidden.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						
						case Stopped:
						{
							// onStop nulls seekBar, so it is looked up again before being reset to
							// zero.
							if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Blanks the title unless it already shows the no-track text, so a
							// stopped player shows either that text or nothing.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						
						case Preparing:
						{
							// While the next track loads, the service's now-playing text becomes
							// the title and the pause button shows, and the time display starts
							// again from 0:00.
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
												
						case Paused:
						{
							updatePlayPauseButtons(false);
							// The blink timer toggles the time view on each tick as the paused
							// cue; the Playing, Stopped and Preparing branches stop it and make
							// the view visible again.
							if (blinkTimer != null) blinkTimer.start();
							break;
						}

						default:
						{
							break;
						}
					}
					// Every row is redrawn so per-item playing indicators follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.garsavio.rhomairama.broadcast.POSITION_CHANGED".equals(action))
				{
					// Moves the seek bar and elapsed-time text to the position carried by the
					// broadcast; nothing happens while seekBar is null after onStop.
					if (seekBar != null)
					{
						int seekPos = intent.getIntExtra("com.garsavio.rhomairama.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
				}
				else if ("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.garsavio.rhomairama.extra.NOW_PLAYING_TEXT");
					// Missing or empty text falls back to the no-track string; if the service is
					// stopped and the title already shows something other than that string, the
					// title is blanked instead, matching the Stopped branch above.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.garsavio.rhomairama.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.garsavio.rhomairama.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a missing message leaves the title as
					// it was.
					String error = intent.getStringExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns the ringtone service's result broadcasts into short toasts; registered in onStart and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				showToast(getString(R.string.sound_set));
			}
			else if ("com.garsavio.rhomairama.SetRingtoneService.ERROR".equals(action))
			{
				showToast(getString(R.string.unable_to_set_sound));
			}
		}
	}

	// Handles the load/save/expand results broadcast by the playlist manager:
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service takes the new list only if it
				// has none or is still on this activity's old list, so a service playing another
				// playlist is not interrupted.
				boolean changeAudioPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				// Shuffle and repeat from preferences override whatever the loaded file carried,
				// so the user's last choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio260809_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over,
					// refreshTrackList binds the new list to the adapter, and savePlaylist writes
					// it back to the JSON file through the manager.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (changeAudioPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the time display starts blinking
					// again.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, minus the save, because expandPlaylist already asks the
				// manager to save after expanding; hideRefreshAction below runs even when no
				// playlist came back, ending the spinner either way.
				boolean changeAudioPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio260809_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (changeAudioPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports no saved playlist, a fresh one is expanded from the
				// resource arrays instead.
				expandPlaylist();
			}
			else if ("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only ERROR_EXPANDING is acted on, by ending the refresh spinner; the status
					// extra must be an exact PlaylistStatus name for valueOf.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with files on disk and with the
	 * player's current item, returning whether any entry changed so onPostExecute can redraw the
	 * list. The activity field must be set before execute, since doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio260809 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// With no network allowDelete is false, so the disk check below is skipped and
				// every downloaded flag gets cleared.
				boolean allowDelete = NetworkState.isAvailable();
				boolean allowQueued = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// The current item counts only when the service plays this activity's
					// playlist; otherwise AudioItem.empty() is the comparison value, which no real
					// row is expected to match.
					boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentMediaItem = playingCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					cacheChanged = false;
					// isCancelled is checked on every row so cancel(true) from onStop ends the
					// walk early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentMediaItem);
							
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Clear the flag unless the cached file can be confirmed on disk:
								if (cacheItem.downloaded && !(allowDelete && activity.isCachedFileOnDisk(uri)))
								{
									activity.cacheService.setItemFlag(uri, false);
									cacheChanged = true;
								}
								
								// QUEUED entries start downloading when downloads are allowed,
								// except live streams and non-downloadable items; a PLAYING or
								// STREAMING mark on anything but the service's current item is
								// reset to STOPPED.
								CacheItem.CacheStatus status = cacheItem.status;
								if (allowQueued && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING)
										&& (!playingCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}
							
							// The current item is then marked STREAMING, PLAYING or PAUSED from
							// the service's live state, overriding any reset made earlier in the
							// same pass.
							if (playingCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										cacheChanged = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										cacheChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound, only the on-disk check runs and no status is touched.
					int count = activity.playlist.size();
					cacheChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(allowDelete && activity.isCachedFileOnDisk(uri)))
							{
								activity.cacheService.setItemFlag(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			else
			{
				cacheChanged = false;
			}

			// Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it again.
			return new Boolean(cacheChanged);
		}
		
		@Override
		protected final void onCancelled()
		{
		}

		/** {@inheritDoc} */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChangedResult = (Boolean)result;
			// No redraw when the task was cancelled or nothing changed.
			if (!isCancelled() && cacheChangedResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------
	// This block defines the class' member variables
	// ---------------------------------------------------------------------------------

	// Dialog ids:
	static final int DIALOG_AUDIO_TRACK_INFO = 2;
	/**
	 * Ids of the managed dialogs: showing the getting-info dialog starts a metadata fetch in
	 * onPrepareDialog, and the track-info dialog displays the result.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Toolbar color:
	private int toolbarColor;

	/**
	 * -1 means not yet resolved; onCreate fills it in, and share text falls back to the label it
	 * names when no track text exists.
	 */
	int defaultTitleRes = -1;

	// Pending permission request and the list item it applies to:
	private int permissionRequestCode = -1;
	/**
	 * Both -1 when no permission flow is in progress; they are set together when a flow starts and
	 * reset together when it ends or is refused.
	 */
	private int pendingItemIndex = -1;

	/** The current player (stream/download). */
	private PlayerType playerType = PlayerType.STREAM;

	// Notification Toast:
	private Toast toast = null;

	// Text colors:
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both start equal; applyColorTheme recomputes them from the toolbar theme or swatch, deriving
	 * the inactive colour from the active one.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// The service connections:
	private boolean serviceBound = false;
	/**
	 * serviceStarting stays true from bindService until onStop, so onStart does not bind a second
	 * time while a connection is still pending.
	 */
	private boolean serviceStarting = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Set when cacheConnection connects; every use of cacheService checks it for null first.
	 */
	private AudioCacheStore cacheLoader;

	// Menu entries that may be offered:
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	/**
	 * None of these flags is changed in this class; they decide which context-menu and share
	 * entries appear.
	 */
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick so the time view alternates between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the constructing thread's looper, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	// Broadcast receivers and the cache sync task:
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, which keeps registration balanced.
	 */
	private AudioServiceReceiver audioReceiver;

	// The display rotation when the activity was created.
	private int initialRotation = -1;

	// ---------------------------------------------------------------------------------
	// This block defines user interface components
	// ---------------------------------------------------------------------------------

	// Playlist:
	protected RecyclerView recyclerView;
	/**
	 * Used to save and restore the first fully visible row through the activity's private
	 * preferences.
	 */
	protected LinearLayoutManager layoutManager;

	// Refresh menu item:
	private MenuItem refreshMenuItem;

	// Seek bar:
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Track title:
	private TextView trackTitleView;

	// Play/pause buttons:
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info:
	View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch is wanted or running; it is put into the saved state so a
	 * recreated activity still knows about it.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask trackInfoTask;
	/**
	 * volatile so a write on one thread is seen by reads on another; holds a stream URI that
	 * isDifferentFromLastHtml compares against.
	 */
	volatile String lastBadHtml;

	/** The current playlist. */
	private Playlist playlist;

	/** Whether we're currently showing track details. */
	boolean showingTrackInfo;

	/** Whether progress needs to be shown once the refresh action is ready. */
	private boolean progressPending;

	/** Whether the refresh action is shown. */
	private boolean needRefreshAction;

	/** Whether the playlist is expandable. */
	private boolean playlistExpandable;

	/** Whether the current instance is being retained, e.g. by onRetainCustomNonConfigurationInstance(). */
	private boolean retainingInstance;

	/** Whether to auto-play when we first complete loading/expanding the default playlist. */
	private boolean pendingAutoPlay;

	/** Text shown as the track title. */
	private String statusText;

	/**
	 * On connect, adopts the service's playlist if it is the same playlist, so the list shows the
	 * service's live state, and pushes this activity's playlist to a service that has none; a
	 * service holding a different non-empty playlist is left alone. A pending auto-play starts
	 * track 0 here when the playlist arrived before the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.matches(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * This method is called periodically while music is playing and updates
	 * the SeekBar that shows the current progress within the track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// -1 means the service has no position; the bar is set to that value and the
					// text shows 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself after 1000 ms only while playing, so pausing or stopping ends
					// the loop on its next tick.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
			}
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file as soon as it connects.
			cacheService.switchCache("Audio260809_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/** Makes the current time View blink. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes successive ticks alternate visible, invisible,
				// visible.
				blinkOn = !blinkOn;
			}
		}
	});

	// ---------------------------------------------------------------------------------
	// This block defines the class' methods
	// ---------------------------------------------------------------------------------

	// Method to format now playing text:
	private String formatNowPlaying(AudioItem audioItem)
	{
		// Builds the title followed by the non-empty ones of album, artist and year in
		// parentheses, then the URI for web items, and uses the URI alone when there is no title;
		// for example title "Song", no album, artist "Ann" and year "1990" give "Song (Ann,
		// 1990)". The result always passes through the listening_to format string, even for a null
		// item.
		String nowPlayingText = "";

		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				nowPlayingText = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean albumOk = album != null && album.length() > 0;
				boolean artistOk = artist != null && artist.length() > 0;
				boolean yearOk = year != null && year.length() > 0;

				if (albumOk || artistOk || yearOk)
				{
					nowPlayingText += " (";
					if (albumOk)
					{
						nowPlayingText += album;
						if (artistOk)
						{
							nowPlayingText += ", " + artist;
						}
						if (yearOk)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (artistOk)
					{
						nowPlayingText += artist;
						if (yearOk)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (yearOk)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.hasWebUri())
				{
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				nowPlayingText = audioItem.uri;
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}
	
	/** Sets an audio file as a sound via SetRingtoneService. */
	private void setTrackAsSound(int itemIndex, int ringtoneType)
	{
			// Needs mounted external storage, a valid row, a non-live item and, for ringtones
			// only, a device with telephony; each failure shows its own long toast. Success only
			// starts SetRingtoneService, whose outcome comes back through SetRingtoneReceiver.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
			{
				// Get the selected track:
				AudioItem selectedItem = null;
				String msg;
				if (playlist != null)
				{
					selectedItem = playlist.isValidIndex(itemIndex)
							? playlist.getItem(itemIndex) : null;
					if (selectedItem != null)
					{
						if (!selectedItem.type.isLiveStream())
						{
							// Notification and alarm sounds are allowed on devices without a phone
							// radio; only TYPE_RINGTONE requires telephony.
							if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
							{
								Intent intent = new Intent(this, SetRingtoneService.class);
								intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_ITEM", selectedItem);
								intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
								intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
								startService(intent);
							}
							else
							{
								msg = getString(R.string.unable_to_set_ringtone_on_wifi);
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						msg = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					msg = getString(R.string.error_no_playlist);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				
			}
			else
			{
				// Show a Toast about not being able to set a sound if there's no external storage:
				String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
	{
		// Applies the mode to both this activity's playlist and the service's copy, persists it
		// under PLAYLIST_MODE and toasts the optional message.
		Playlist servicePlaylist = null;
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When both lists already have the same order, the service copy is not shuffled
				// again so the two stay aligned; with no local playlist the service copy is always
				// shuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);

		SharedPreferences sp = getSharedPreferences("com.garsavio.rhomairama.AudioActivity",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after
				// this call.
				spe.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null)
		{
			// SEQUENTIAL and any other value show the shuffle icon in the inactive colour; SHUFFLE
			// only recolours to the active colour and keeps the current drawable.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					Drawable shuffleIcDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleModeButton.setImageDrawable(shuffleIcDrawable);
					shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					Drawable shuffleIcDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleModeButton.setImageDrawable(shuffleIcDrawable);
					shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener onButtonClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument; the cancel
		// listener handles dismissal without a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.ok, onButtonClickListener)
				.setNegativeButton(android.R.string.cancel, onButtonClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/** Shows the message in the reused Toast. */
	private void showToast(String message)
	{
		// Reusing one Toast lets a new message replace the one on screen instead of queueing
		// behind it; null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** This method applies the toolbar color to various UI components. */
	private void applyColorTheme(int customColor)
	{
		// -1 means no custom colour: the active colour then comes from the toolbar theme's text
		// colour when that theme attribute resolves, otherwise the given colour is used. The
		// inactive colour is the theme's secondary text colour derived from the active one, or
		// equals it when the attribute is missing.
		boolean useThemeColor = customColor == -1;
		if (useThemeColor)
		{
			// Get the theme-specific toolbar theme:
			int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else
		{
			activeColor = customColor;
		}
		
		inactiveColor = activeColor;
		int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
		}

		// Transport buttons and time texts get the active colour; shuffle and repeat start
		// inactive until their update methods recolour them.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null)
		{
			shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatMode != null)
		{
			repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Unlike shuffle, repeat reaches the service through setRepeatMode rather than the service
		// playlist's field; the value is persisted under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences sp = getSharedPreferences("com.garsavio.rhomairama.AudioActivity",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("REPEAT_MODE", repeatMode.name());
				spe.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatModeButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
		{
			// OFF and unknown values show the plain repeat icon inactive; ONE_TRACK shows the
			// repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
			switch (repeatMode)
			{
				case OFF:
				{
					Drawable repeatIcDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatModeButton.setImageDrawable(repeatIcDrawable);
					repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					Drawable repeatOneIcDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatModeButton.setImageDrawable(repeatOneIcDrawable);
					repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					Drawable repeatIcDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatModeButton.setImageDrawable(repeatIcDrawable);
					int colorPrimary = ThemeUtils.getColor(this, R.attr.colorPrimary);
					repeatModeButton.setColorFilter(colorPrimary);
					// This SRC_IN filter replaces the one set just before, so the icon is drawn in
					// activeColor.
					repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					Drawable repeatOffIcDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatModeButton.setImageDrawable(repeatOffIcDrawable);
					repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/** Shows either the play or the pause button. */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service is on this playlist; otherwise play shows,
		// so playback of another playlist never shows pause here.
		boolean show = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns whether the specified string isn't equal to the last bad HTML. */
	private boolean isDifferentFromLastHtml(String newBadHtml)
	{
		// Null counts as not different; for example with lastBadHtml null, a URI "x" gives true
		// and a null URI gives false.
		boolean isDifferent = false;

		if (newBadHtml != null)
		{
			if (!newBadHtml.equals(lastBadHtml))
			{
				isDifferent = true;
			}
		}

		return isDifferent;
	}

	/** Returns whether the cached file for the given URI exists. */
	private boolean isCachedFileOnDisk(String uri)
	{
		// The short-circuit avoids building a File for a null or empty URI or when no cache
		// service is bound.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/** Returns whether the AudioService is playing this activity's playlist. */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/** Hands the given playlist to the AudioService, keeping its current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Acts only on a bound service and non-null list, and the carry-over of the current index
		// happens only when the service's list differs from the activity's but still matches the
		// new one. A service holding an unrelated playlist returns early and keeps it; otherwise
		// the new list takes the service's playback state and replaces the service playlist with
		// start position reset.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepareComparison();
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					if (!audioServicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// If the service's index no longer points at its current item, for example
					// index 3 after the rows were reordered, the item is found in the new list by
					// identity, then by URI if that fails.
					if (currentIndex == -1
							|| !AudioItem.areSame(
									audioServicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/** Fills in the track info and shows the track info dialog. */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata scm)
	{
		// Clears the task fields first so nothing treats the fetch as still running; the dialog
		// work is posted to the handler so it runs on the UI thread whichever thread calls this.
		trackInfoTask = null;
		gettingTrackInfo = null;
		// A stream whose status page could not be had (remembered in lastBadHtml) gets the failure
		// toast instead of the dialog.
		if (handler != null && !isDifferentFromLastHtml(audioItem.uri))
		{
			handler.post(new Audio260809TrackInfoFailure(this));
		}
		else if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// A non-zero status reads as online, and the stream's current song title, when
					// present, follows the item title after a blank line.
					if (scm != null && scm != ShoutcastMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (scm.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + scm.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = (scm.status != 0
								? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ lineSeparator
										+ getString(R.string.metadata_current_listeners, scm.currentListeners, scm.uniqueListeners)
										+ lineSeparator
										+ getString(R.string.metadata_peak_listeners, scm.peakListeners)
										+ lineSeparator
										+ getString(R.string.metadata_max_listeners, scm.maxListeners)
										+ lineSeparator
										+ getString(R.string.metadata_bitrate, scm.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Stream items carry no tag data, so artist, album and year are emptied and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = audioItem.description;
					applyTrackInfo();

					// showingTrackInfo must be true before showDialog, since onPrepareDialog fills
					// the view only then.
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);

					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	void applyTrackInfo()
	{
		// The fetch is over: a restart must not fetch again.
		trackInfoTask = null;
		gettingTrackInfo = null;
		// Resets the scroll so the next info dialog opens at the top.
		trackInfoScrollY = 0;
	}

	/** Attached to an OnClickListener for a button on the UI. */
	@Override
	public void onClick(View button)
	{
		// Dispatches by view id. Play always hands this activity's playlist to the service and
		// starts at its current index; prev and next go through the service only when it plays
		// this playlist, otherwise they just move the local current index and redraw.
		if (button != null)
		{
			Intent stopIntent;
			Intent nextIntent;
			Intent prevIntent;
			int id = button.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX",
							playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
					playIntent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String eventName = getEventName();
					String eventSubject = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}					
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AddTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else if (playlist == null)
					{
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}					
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now on.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
	
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
	
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/** Updates the text in the current time TextView if it exists. */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/** Updates the text in the total time TextView if it exists. */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private String getSoundTypeName(int soundType)
	{
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException, so callers must pass one of those three.
		String ringtoneTypeName = null;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return ringtoneTypeName;
	}

	/** Updates the music tracker. */
	private void updateSeekBar()
	{
		// Re-finds the seek bar on each call since onStop nulls it. When the service is prepared
		// on this playlist, max becomes the duration and position and total are shown through
		// TimeFormat, with -1 shown as 0:00, and the progress loop starts if playing; otherwise
		// the bar is disabled.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// If a track title isn't being shown, then show it:
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						setTotalTimeText(TimeFormat.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// In case the seek bar is draggable, this listener instance seeks to the selected position:
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								// Update the current time display regardless:
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/** Updates a currently playing track title TextView, if it exists, with the specified text. */
	private void setTrackTitle(String trackTitle)
	{
		// statusText is updated even when no title view exists, so the text still reaches
		// onSaveInstanceState.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/** Initiates a refresh of the playlist. */
	private void expandPlaylist()
	{
		// Seeds the manager's shared slot with a playlist that has the fixed id, current shuffle
		// and repeat and the owner class but no tracks added, then asks the manager service to
		// fill it from the four resource arrays and save it to the JSON file. The answer comes
		// back as PLAYLIST_EXPANDED or ERROR; the refresh spinner starts now or as soon as the
		// menu item exists.
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260809.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio260809_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.playlistId = "Audio260809/playlist_742198_633959_260809";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist playlistToExpand = playlistBuilder.build();
		Audio260809_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260809_track_files);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260809_track_titles);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260809_track_descriptions);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260809_track_types);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260809_playlist.json");
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/** Initiates loading of the saved playlist with the given maximum age in milliseconds. */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver call expandPlaylist.
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260809.PlaylistManager.action.LOAD",
				null,
				this,
				Audio260809_PlaylistManager.class);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260809_playlist.json");
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/** Attaches or updates the playlist adapter. */
	void refreshTrackList()
	{
		// Creates the adapter on the first call, with this activity as context and as click and
		// context-menu listener, and rebinds it on later calls; then scrolls to the row saved by
		// savePreferences, default 0.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260809);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			// Restore the saved list position:
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto-play starts track 0 only when the service is stopped, or paused on a different
			// playlist; the flag is cleared either way so it fires at most once.
			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins, with OFF as its default; the playlist and service fallbacks
		// apply only when no preferences object comes back.
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences sp = getSharedPreferences("com.garsavio.rhomairama.AudioActivity",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences sp = getSharedPreferences("com.garsavio.rhomairama.AudioActivity",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/** Saves the user's position and the track number. */
	private void savePreferences()
	{
		// Stores the list position and the playlist's playback state and index; NO_POSITION, when
		// no row is fully visible, is saved as 0. Nothing is saved without a layout manager.
		if (layoutManager != null)
		{
			// Save the first completely visible item position:
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Saves the user's playlist. */
	private void savePlaylist()
	{
		// The manager's shared slot is set to this playlist before the SAVE request starts, so the
		// request names only the file.
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260809.PlaylistManager.action.SAVE",
				null,
				this,
				Audio260809_PlaylistManager.class);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260809_playlist.json");
		Audio260809_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Handles the click of a playlist item. */
	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0)
		{
			playTrackAt(index);

			String eventName = getEventName();
			String eventSubject = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the row index, both decoded by onContextItemSelected; the
		// ringtone entry also needs telephony.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextEnabled)
				{
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Handles the return from the write settings screen:
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the write-settings screen opened by requestSettingsPermission; if access
		// is now granted the pending request continues with the storage check, otherwise the
		// pending state is dropped. The superclass always sees the result too.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingItemIndex != -1)
					{
						requestSavePermission(permissionRequestCode, pendingItemIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Handles context item selections. */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row index, so -1 goes to the superclass; the group id selects the
		// action.
		int groupId = menuItem.getGroupId();
		int itemIndex = menuItem.getItemId();
		
		boolean handled = true;
		
		switch (itemIndex)
		{
			case -1:
			{
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		
			default:
			{
				switch (groupId)
				{
					case 1: // Ringtone:
					{
						if (ringtoneEnabled)
						{
							// Ringtone, notification and alarm share one flow: with write-settings
							// access go straight to the storage check, otherwise ask for that
							// access first, with group and row remembered either way.
							if (canWriteSettings())
							{
								requestSavePermission(1, itemIndex);
							}
							else
							{
								requestSettingsPermission(1, itemIndex);
							}
						}
						break;
					}

					case 2: // Notification:
					{
						if (notificationEnabled)
						{
							if (canWriteSettings())
							{
								requestSavePermission(2, itemIndex);
							}
							else
							{
								requestSettingsPermission(2, itemIndex);
							}
						}
						break;
					}

					case 3: // Alarm:
					{
						if (alarmEnabled)
						{
							if (canWriteSettings())
							{
								requestSavePermission(3, itemIndex);
							}
							else
							{
								requestSettingsPermission(3, itemIndex);
							}
						}
						break;
					}

					case 4: // Share:
					{
						if (shareContextEnabled)
						{
							Intent shareIntent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(itemIndex);
								if (audioItem != null)
								{
									String shareText = formatNowPlaying(audioItem);
									if (shareText.length() == 0)
									{
										shareText = Audio260809.this.getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else
								{
									String msg = getString(R.string.error_could_not_get_selected_item);
									Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								String msg = getString(R.string.error_no_playlist);
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null)
							{
								startActivity(shareIntent);
							}
						}
						break;
					}

					case 6: // Track info:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								audioItem.type.isLiveStream();
								// Storing the item and showing the progress dialog is what starts
								// the fetch, because onPrepareDialog for that id reads
								// gettingTrackInfo.
								gettingTrackInfo = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
						break;
					}

					case 11:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									// With the cache service bound the call is direct; otherwise
									// an intent starts the service with the same URI and AUTOPLAY
									// true, where case 12 passes false.
									if (cacheService != null)
									{
										cacheService.downloadAudio(audioItem.uri, false, true);
									}
									else
									{
										Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", true);
										startService(intent);
									}

									String eventName = getEventName();
									String eventSubject = getActivityTitleForAnalytics();
								}
							}
						}
						break;
					}

					case 12:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									if (cacheService != null)
									{
										cacheService.downloadAudio(audioItem.uri, false, false);
									}
									else
									{
										Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
						break;
					}

					case 13:
					{
						if (playlist != null && cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}

					case 14:
					{
						playTrackAt(itemIndex);
						String eventName = getEventName();
						String eventSubject = getActivityTitleForAnalytics();
						break;
					}

					case 15:
					{
						playTrackAt(itemIndex);
						String eventName = getEventName();
						String eventSubject = getActivityTitleForAnalytics();
						break;
					}

					case 16:
					{
						if (audioService != null)
						{
							// Pause, and stop in case 17, act only when this row is the current
							// track of the playlist the service is playing.
							boolean doPause = playlist != null
									&& playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemIndex);
							if (doPause)
							{
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					}

					case 17:
					{
						if (audioService != null)
						{
							boolean doStop = playlist != null
									&& playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemIndex);
							if (doStop)
							{
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					}

					case 18:
					{
						if (audioService != null && playlist != null)
						{
							// Resets the saved play position: the current track is also seeked to
							// 0, while any row with a bound cache service has its cache value
							// zeroed under the playlist's cache key, and the list is redrawn only
							// when something changed.
							boolean doStop = playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemIndex);
							boolean changed = false;
							if (doStop)
							{
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setItemValue(playlist.getCacheKey(itemIndex), 0);
								}
								changed = true;
							}
							else if (cacheService != null)
							{
								cacheService.setItemValue(playlist.getCacheKey(itemIndex), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
						break;
					}

					case 19:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								if (cacheService != null)
								{
									// Deletes the cached file directly when bound, or through a
									// DELETE intent to the cache service otherwise.
									cacheService.deleteCachedAudio(audioItem.uri);
								}
								else
								{
									Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
						break;
					}

					default:
					{
						handled = super.onContextItemSelected(menuItem);
						break;
					}
				}
				break;
			}
		}

		return handled;
	}

	/** Handles the Activity's creation. */
	@Override
	public void onCreate(Bundle inState)
	{
		// Inflates the controls stub, wires the control buttons to onClick, sets up the list and
		// restores saved state, then gets the playlist one of three ways: wait for a load or
		// expansion already running in the manager, load the saved file of an expandable playlist,
		// or build it straight from the resource arrays.
		super.onCreate(inState);
		
		setToolbarTitle(R.string.Audio260809_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null)
		{
			shuffleModeButton.setOnClickListener(this);
		}

		ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
		{
			repeatModeButton.setOnClickListener(this);
		}

		// Set up the RecyclerView:
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler view, since it is used here and in several methods
		// without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultTitleRes == -1)
		{
			defaultTitleRes = AppLabel.getDefaultTitleRes(this);
		}

		// Restore persisted member variables:
		boolean trackInfoPending = false;
		if (inState != null)
		{
			showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = inState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)inState.getParcelable("GettingTrackInfo");
			// A saved fetch or an open info dialog counts as pending track info, which later
			// forces a zero max age on the playlist load.
			trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
			statusText = inState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = inState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}

		// Create or restore the playlist:
		pendingAutoPlay = false;
		// A manager already busy with this playlist will broadcast its own result, so no new
		// request is made; on a fresh start only the refresh action is decided from the resource
		// arrays.
		if (Audio260809_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (inState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio260809_track_types, R.array.Audio260809_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio260809_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio260809_track_types, R.array.Audio260809_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; with track info showing or
				// pending the max age is 0.
				final long maxPlaylistAgeMilliseconds = !showingTrackInfo && !trackInfoPending
						? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxPlaylistAgeMilliseconds);
			}
			else
			{
				// Build the playlist from resources:
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.playlistId = "Audio260809/playlist_742198_633959_260809";
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Audio260809_track_files,
						R.array.Audio260809_track_titles,
						R.array.Audio260809_track_descriptions,
						R.array.Audio260809_track_types
				);
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshTrackList();
			}
		}

		// Set the volume keys to control the appropriate audio stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
		
		// -1 selects the theme colours until onToolbarSwatchReady supplies swatch colours.
		applyColorTheme(-1);
	}

	/** Handles the creation of dialogs. */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs; their contents are filled in onPrepareDialog each time
		// they are shown. Both ways of closing the info dialog clear showingTrackInfo so it is not
		// reopened after recreation.
		Dialog dialog;

		switch (id)
		{
			case DIALOG_AUDIO_TRACK_INFO:
			{
				LayoutInflater li = LayoutInflater.from(Audio260809.this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(Audio260809.this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(Audio260809.this);
				dialog = gettingTrackInfoDialog;
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog aborts the running fetch and forgets the
						// item; without a task the dialog just closes.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/** Creates the activity's option menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem itemToConfigure = menu.findItem(R.id.share);
			if (itemToConfigure != null)
			{
				itemToConfigure.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				itemToConfigure.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only when the refresh action is needed, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/** Destroys the activity. */
	@Override
	protected void onDestroy()
	{
		// Cancels any running metadata fetch and drops the service reference so this instance no
		// longer touches the service.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/** Handles option menu selections. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Repeat items need a playlist; shuffle items leave handled false, so the superclass also
		// sees them.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				handled = false;
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				handled = false;
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so refreshTrackList can restore it once the
				// expanded playlist arrives.
				savePreferences();
				expandPlaylist();
				String eventName = getEventName();
				String eventSubject = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				String nowPlayingText = "";

				// With a prepared player the service's now-playing text is shared, plus the URI
				// for web items; otherwise the playlist's current item is formatted; with neither,
				// the app label goes into the listening_to text.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem livePlayerItem = audioService.getCurrentItem();
					if (livePlayerItem != null)
					{
						if (livePlayerItem.hasWebUri())
						{
							if (nowPlayingText.length() > 0) nowPlayingText += " ";
							nowPlayingText += livePlayerItem.uri;
						}
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
					}
				}

				String shareText = nowPlayingText;
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/** Lifecycle method: saves the list position. */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position so refreshTrackList can scroll back to it.
		savePreferences();
		retainingInstance = false;
	}

	/** Loads dialog parameters before it is displayed. */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, each optional section (artist, album, year, stream status,
		// description) is shown only when its text is non-empty and set to GONE otherwise; the
		// scroll offset is reapplied in a runnable posted to the scroll view, so it runs after
		// this preparation.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_AUDIO_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							trackTitle.setText(trackInfoTitle);
						}
						else
						{
							trackTitle.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}

				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Starts one of three fetches: stream status for a live stream whose URI differs
				// from lastBadHtml, asset tags for packaged files, or file tags otherwise; each
				// keeps its task in trackInfoTask so the dialog's cancel can stop it. A stream
				// matching lastBadHtml gets plain info, and a missing item posts the failure
				// runnable.
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isDifferentFromLastHtml(audioItem.uri))
						{
							gettingTrackInfo = audioItem;
							MetadataFetchTask task = new MetadataFetchTask(new Audio260809StreamStatusListener(this, audioItem));
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
						else
						{
							handler.post(new Audio260809PlainTrackInfo(this, audioItem));
						}
					}
					else
					{
						gettingTrackInfo = audioItem;
						TrackInfoCallback listener = new Audio260809TagsListener(this, audioItem);
						if (audioItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try
							{
								String audioFile = audioItem.uri;
								// The asset path is folder/file when the playlist has a folder;
								// for example folder "music" and file "a.mp3" give "music/a.mp3".
								String relativeUri = playlist != null ? playlist.folder : null;
								if (relativeUri != null && !"".equals(relativeUri))
								{
									relativeUri = relativeUri + "/" + audioFile;
								}
								else
								{
									relativeUri = audioFile;
								}
								AssetFileDescriptor assetFileDescriptor = Audio260809.this.getAssets().openFd(relativeUri);
								task.execute(assetFileDescriptor);
							}
							catch (IOException e)
							{
								// An asset that cannot be opened falls back to plain info without
								// tags.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(new Audio260809PlainTrackInfo(this, audioItem));
								}
							}
						}
						else
						{
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Audio260809TrackInfoFailure(this));
				}
				break;
			}
		}
	}

	/** Adjusts toggle button checked states. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored modes; an unknown repeat mode checks OFF.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem checkedShuffleMenuItem = shuffleModeSubMenu.findItem(shuffleModeItemId);
				if (checkedShuffleMenuItem != null) checkedShuffleMenuItem.setChecked(true);
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = 0;
				switch (repeatMode)
				{
					case OFF:
					{
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						repeatModeItemId = R.id.repeat_mode_single;						
						break;
					}

					case ALL_TRACKS:
					{
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					}
					
					default:
					{
						repeatModeItemId = R.id.repeat_mode_off;
					}
				}
				MenuItem checkedRepeatMenuItem = repeatModeSubMenu.findItem(repeatModeItemId);
				if (checkedRepeatMenuItem != null) checkedRepeatMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the group ids passed through requestSavePermission; on grant the
		// remembered row becomes the ringtone, notification or alarm sound. The pending state is
		// cleared afterwards, whatever the result.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/** Lifecycle method. */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for expandable playlists: an EXPANDED status re-expands and a SAVED one reloads
		// with a one-day max age; other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio260809_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/** Lifecycle method. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Lifecycle method. */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Saves the display state across configuration changes. */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is read from the live dialog only while the info dialog is showing;
		// otherwise none is saved and onCreate defaults it to 0.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/** Lifecycle method. */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Binds the audio service unless already bound or binding, registers the three receivers,
		// then refreshes the seek bar; BIND_AUTO_CREATE creates the service if needed, and
		// playerConnection finishes setup asynchronously.
		playerType = PodcastPreferences.getPlayerType(this);
		boolean needService = !serviceBound && !serviceStarting;
		if (needService)
		{
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.garsavio.rhomairama.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garsavio.rhomairama.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garsavio.rhomairama.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garsavio.rhomairama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garsavio.rhomairama.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}		
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garsavio.rhomairama.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register the playlist manager receiver:
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garsavio.rhomairama.Audio260809.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/** Lifecycle method. */
	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding it,
		// cancels the cache sync, unbinds, unregisters every receiver and drops cached views so
		// onStart and the setters look them up again.
		super.onStop();
		if (playlistExpandable && !Audio260809_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting)
		{
			// Unbinding also happens while only starting, matching the bindService call made in
			// onStart or playTrackAt.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/** Applies the toolbar swatch colors to the music controls. */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no swatch background; a foreground of -1 makes applyColorTheme use the theme
		// colours.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor; // Keep track of the toolbar color to be used later
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}

		applyColorTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/** Plays the track at the given playlist index. */
	private void playTrackAt(int index)
	{
		// Sets the current index and looks the item up through the adapter; with a bound service
		// it sends a play intent for that index and drops the title view so the next setTrackTitle
		// finds it again. Without a live connection the play intent is also used to bind;
		// otherwise the seek bar is refreshed.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	// Checks the storage permission before setting a sound:
	private void requestSavePermission(int audioRequestCode, int itemIndex)
	{
		// Remembers code and row, then checks storage write permission: if granted the sound is
		// set at once; if a rationale is needed a dialog asks first and OK requests the
		// permission; otherwise it requests directly, with the result arriving in
		// onRequestPermissionsResult under the same code.
		permissionRequestCode = audioRequestCode;
		pendingItemIndex = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio260809.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);

								break;

							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						audioRequestCode);
			}
		}
		else
		{
			switch (audioRequestCode)
			{
				case 1:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings check, so access is assumed.
		boolean supportsCheckSettingsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		boolean hasPermission = true;
		if (supportsCheckSettingsPermission)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	// Asks the user to allow writing system settings:
	private void requestSettingsPermission(int audioRequestCode, int itemIndex)
	{
		// OK opens the system write-settings screen for this package under request code 50,
		// handled in onActivityResult; any other button or a cancel drops the pending request.
		permissionRequestCode = audioRequestCode;
		pendingItemIndex = itemIndex;
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garsavio.rhomairama"));
						startActivityForResult(intent, 50);
						break;

					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/** Shows the progress view on the refresh menu item, or remembers to do so once it exists. */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/** Hides the progress view on the refresh menu item. */
	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared so a later onCreateOptionsMenu does not restart the spinner.
		progressPending = false;
	}

	/** Returns true unless the device reports that it has no phone radio. */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

}
