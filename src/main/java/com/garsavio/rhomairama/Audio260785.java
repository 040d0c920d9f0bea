/*
 * Drives a playlist screen for audio tracks. Playback runs in AudioService, bound in onStart and
 * unbound in onStop, and the activity keeps its own playlist field in step with the service's
 * copy. Playlists come either straight from resource arrays or from Audio260785_PlaylistManager.
 * That manager service loads, expands and saves them; the activity hands playlists to it through
 * its static cache and hears back through broadcasts. Track details go through a progress dialog
 * (id 3) that starts a background metadata task, and then an info dialog (id 2). Setting a
 * ringtone may pass through a write-settings screen and then a storage permission request before
 * SetRingtoneService is started.
 */
package com.garsavio.rhomairama;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.text.format.DateUtils;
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

/**
 * Listens for clicks on the player buttons and for the PlaylistAdapter's row taps and
 * long-presses, so every row event reaches onTrackSelected or onCreateTrackContextMenu here.
 */
public class Audio260785 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean stubEnabled = true;
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	/**
	 * -1 means the default title resource has not been looked up yet. onCreate fills it once, and
	 * the share actions use it for their fallback text.
	 */
	int defaultTitleRes = -1;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both are -1 when no permission flow is open. Otherwise they hold the ringtone type (1
	 * ringtone, 2 notification, 3 alarm) and the playlist position across dialogs, the system
	 * settings screen and the permission request.
	 */
	private int pendingPermissionRequest = -1, pendingPermissionPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 * startProgressWhenReady records a refresh-progress request made before the options menu item
	 * existed.
	 */
	private boolean retainingInstance, startProgressWhenReady;
	private Toast toast = null;
	/**
	 * Both are overwritten by applyThemeColors, which onCreate always calls.
	 */
	private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
	 * that the playlist manager expands, and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private AudioCacheStore cacheStatus;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The track-info fields are written to and read from the saved-state Bundle, so the info
	 * dialog can be rebuilt after recreation. A non-null pendingTrackInfoItem means a metadata
	 * fetch behind the progress dialog is still wanted.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	MetadataTask metadataTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Marked volatile so that writes are seen across threads. isNewStatus treats a stream uri
	 * equal to this value as one whose status could not be fetched.
	 */
	volatile String lastBadHtml;
	/**
	 * serviceStarting is true from the moment a bind is requested until onStop, so onStart does
	 * not bind twice. The *Allowed flags gate the context-menu entries and their handlers.
	 */
	private boolean serviceBound = false, serviceStarting = false, ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true, shareMenuShown = true, pendingPlaylistRefresh, playlistExpandable;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is being constructed, so posted runnables run on the thread that
	 * owns the views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Reconciles the activity's playlist with the service each time the bind completes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{ @Override public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder exposes the service through a reference, so the activity reaches the service
		// instance directly instead of sending intents.
		audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
		serviceBound = true;
		updateSeekBar();
		// A service that is already paused when the activity binds gets the blinking time display
		// at once, the same as a Paused broadcast would.
		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			if (blinkTimer != null)
				blinkTimer.start();
		}
		// If the service has no tracks, it is given the activity's playlist. If its playlist
		// matches, the activity adopts the service's instance instead, so both sides and the
		// adapter work on the same object.
		if (playlist != null && audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
			} else if (playlist.matches(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			// A refresh deferred until the service was bound starts playback from the first track.
			if (pendingPlaylistRefresh) {
				playTrackAt(0);
				pendingPlaylistRefresh = false;
			}
		}
		// The indicators follow the stored preferences, not the service's own modes.
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}
	// Only the flag is cleared. The audioService reference stays until onDestroy, so calls made
	// after a disconnect still reach the old instance.
	@Override public void onServiceDisconnected(ComponentName className) {
		serviceBound = false;
	}};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{ @Override public void onServiceConnected(ComponentName cn, IBinder service) {
		// Once bound, the cache service reads its state from the file for this screen. Later
		// lookups, such as hasCachedFile and the download actions, use this instance.
		audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
		cacheBound = true;
		audioCacheService.loadCache("Audio260785_cache.dat");
	}
	@Override public void onServiceDisconnected(ComponentName cn) {
		cacheBound = false;
		// Clearing cacheStatus together with the flag keeps the two consistent after an unexpected
		// disconnect.
		cacheStatus = null;
	}};
	/**
	 * Each tick flips blinkVisible and shows or hides the current-time text. While playback is
	 * paused, the time therefore blinks. The Preparing, Playing and Stopped handlers stop the
	 * timer and force the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reschedules itself every 1000 ms only while the service reports that it is playing, so the
	 * loop ends by itself after a pause or stop. updateSeekBar and the Playing broadcast restart
	 * it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position to report, so the text
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent chain comes from a string array resource, not from the manifest.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio260785_activity_title);
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	private static String getAnalyticsCategory()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * A background color of -1 means none was supplied, so the control bar keeps its layout color.
	 * The foreground color is passed on either way, and applyThemeColors falls back to the theme
	 * when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int defSelBgColor, int defSelFgColor)
	{
		if (defSelBgColor != -1) {
			toolbarColor = defSelBgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(defSelFgColor);
	}
	@Override
	protected void setContentView()
	{
		// Called by the base class to set the layout that every findViewById in this class
		// searches.
		setContentView(R.layout.audio_main);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate is expected to call setContentView(), so the views below exist from
		// here on.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio260785_activity_title);
		// Inflates the player controls in place of the stub. NO_ID lets the inflated root keep its
		// own id instead of taking the stub's id. If nothing inflates, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached because updatePlayPauseButtons toggles them often;
		// the others are only wired once.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		// The layout must contain the recycler, since it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only looked up once per instance; a later recreation builds a fresh instance and looks
		// it up again.
		if (defaultTitleRes == -1)
			defaultTitleRes = AppLabel.getDefaultTitleRes(this);
		boolean showDialog = false;
		// Restores what onSaveInstanceState wrote, under the same keys. A restored
		// pendingTrackInfoItem means a fetch was still open, and showDialog is set so that the
		// playlist load below uses a zero age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back on the control bar before the service rebinds.
			if (statusText != null)
				setTrackTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistRefresh = false;
		// Skips loading when the manager is already working on this playlist, for example after a
		// rotation; its broadcast will deliver the playlist instead.
		if (!Audio260785_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio260785_track_types, R.array.Audio260785_track_files);
			// Expandable playlists go through the manager, and the result arrives later in
			// PlaylistManagerReceiver. Until then the playlist field stays null.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is the largest accepted age of the saved playlist file.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// While track info is open or being fetched, the load is asked for with an age
				// limit of 0 instead of a day.
				if (showingTrackInfo || showDialog)
					maxAge = 0;
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// Build the playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = "Audio260785/playlist_742198_633959_260785";
				builder = builder.addTracks(this, R.array.Audio260785_track_files, R.array.Audio260785_track_titles, R.array.Audio260785_track_descriptions, R.array.Audio260785_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so the playlist opens in
				// the modes the user chose last.
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			// On recreation the restored flags are kept. Only a fresh start recomputes them while
			// the manager is busy.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio260785_track_types, R.array.Audio260785_track_files);
			// If the manager is expanding, the refresh progress is shown or, before the menu
			// exists, queued.
			if (Audio260785_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors for the toolbar theme's text color, and onToolbarSwatchReady
		// may later override it.
		applyThemeColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(Audio260785.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Audio260785.this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing by OK or by cancel both clear showingTrackInfo, so the dialog is
						// not reopened after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
		{
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and forgets the item.
					// removeDialog discards the dialog, so the next showDialog(3) creates it again
					// and onPrepareDialog starts a new fetch.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * Returns false when there is no bound cache service or the uri is null or empty. Otherwise it
	 * checks that the file exists at the path the cache service maps the uri to.
	 */
	private boolean hasCachedFile(String uri) {
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			File file = new File(audioCacheService.getFilePath(uri));
			return file.exists();
		}
		return false;
	}
	/**
	 * The primary color comes from the argument, or from the toolbar theme when the argument is
	 * -1. The secondary color starts equal to the primary and is derived from the theme when one
	 * is set. Primary tints the transport buttons and texts, secondary tints the shuffle and
	 * repeat icons.
	 */
	private void applyThemeColors(int fgColor) {
		if (fgColor == -1) {
			// No color given, use the one of the toolbar theme.
			int themeId = ThemeUtils.getAttributeResourceId(Audio260785.this, R.attr.toolbar_theme);
			if (themeId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio260785.this, themeId));
		} else
			primaryColor = fgColor;
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(Audio260785.this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio260785.this, themeId), primaryColor);
		// Every view is looked up again, so calling this before or after inflation is harmless:
		// missing views are skipped.
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);
		ImageView icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(primaryColor);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is carried out now that the item is
			// available.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Uses the base class's three-argument overload instead of Activity's.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling here keeps a finished task from touching a destroyed activity through its
		// callback. The service binding itself is released in onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Leaves the dialog untouched when there is nothing to show or the view was not
			// inflated in this instance.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					text.setText(trackInfoTitle);
				else
					text.setText(getString(R.string.track_has_no_title));
			}
			// Each optional section (artist, album, year, status, description) shows its heading,
			// divider and text only when the value is non-empty, and hides all three otherwise.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll is applied after the dialog has laid out the text;
						// before layout, scrollTo would have no content to move. trackInfoScrollY
						// is the offset saved before recreation, or 0 for a new dialog.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream gets its status page fetched unless its uri is the one recorded as
				// failing. In that case the plain item details are shown instead.
				if (item.type.isLiveStream()) {
					if (isNewStatus(item.uri)) {
						pendingTrackInfoItem = item;
						final MetadataFetchTask task = new MetadataFetchTask(new Audio260785StreamStatusListener(this, item));
						metadataTask = task;
						task.execute(item.uri);
					} else
						handler.post(new Audio260785PlainTrackInfo(this, item));
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoCallback fileCallback = new Audio260785TagsListener(this, item);
					// Tracks inside the APK are opened as asset file descriptors. The playlist
					// folder is prefixed, so folder "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
						metadataTask = assetTask;
						try {
							String filename = item.uri;
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir))
								filename = dir + '/' + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio260785TrackInfoFailure(this));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(fileCallback);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed on a later turn of the
				// message loop, outside this prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, which the adapter can pass for rows without a position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsCategory();
			getActivityTitleForAnalytics();
		}
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices that report a phone radio.
			if (ringtoneAllowed  && isPhoneReady())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	public void onClick(View view)
	{
		// Each button sends an intent action to the service, or, when the service is not playing
		// this playlist, moves the local selection.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the service this activity's playlist first, so it plays
					// the list shown here.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// The service plays the playlist's current index, or 0 when there is no
					// playlist or no current track.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
					// 0 is the player type sent with every play and start intent in this class.
					intent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsCategory();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				// While the service holds this playlist, prev and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn.
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.next(Playlist.AddTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is saved
				// to the preferences by setRepeatMode.
				Playlist.RepeatMode mode = currentRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	private String typeLabel(int type)
	{
		String label;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	private void setRingtoneOf(int position, int type)
	{
		AudioItem item = null;
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageMounted)
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneReady() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		boolean result = true;
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				// Groups 1 to 3 first need write-settings access, then storage access. Each
				// request records type and position so the flow can resume in onActivityResult or
				// onRequestPermissionsResult.
				if (ringtoneAllowed)
				{
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else
						requestSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else
						requestSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else
						requestSettingsPermission(3, position);
				}
				break;
			case 4:
			{
				// Shares a text line for the long-pressed track, falling back to the app label
				// when the built text is empty.
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							String text = buildNowPlayingText(track);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
			}
				break;
			case 6:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// pendingTrackInfoItem to start the fetch.
						track.type.isLiveStream();
						pendingTrackInfoItem = track;
						showDialog(3);
					}
				}
			}
				break;
			case 11:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Download with autoplay. A bound cache service is called directly;
						// otherwise the same request goes out as an intent that starts the cache
						// service. Live streams and items that are not downloadable are skipped.
						if (audioCacheService != null)
							audioCacheService.downloadAudio(track.uri, false, true);
						else {
							Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", track.uri);
							intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsCategory();
						getActivityTitleForAnalytics();
					}
				}
			}
				break;
			case 12:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Same as the previous case but without autoplay.
						if (audioCacheService != null)
							audioCacheService.downloadAudio(track.uri, false, false);
						else {
							Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", track.uri);
							intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
				break;
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent route for it here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
			}
				break;
			case 14:
			case 15:
			{
				playTrackAt(position);
				getAnalyticsCategory();
				getActivityTitleForAnalytics();
			}
				break;
			case 16:
			{
				// Pauses the track if it is the current one
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the long-pressed row is the current track of
					// the playlist the service holds; otherwise nothing is sent.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
			}
				break;
			case 17:
			{
				// Stops the track if it is the current one
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			}
				break;
			case 18:
			{
				// Puts the playback position of the track back to 0
				boolean listChanged = false;
				if (audioService != null && playlist != null)
				{
					// For the current track, playback also seeks to 0. For any track, the cache
					// value under the playlist's key for that position is set to 0, and the rows
					// are redrawn.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						listChanged = true;
						// If the current track is the one, seek to 0:00
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						// Reset the cache
						if (audioCacheService != null)
						{
							audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
						}
					} else
					{
						// Reset the cache
						if (audioCacheService != null)
						{
							audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
							listChanged = true;
						}
					}
					if (listChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
				break;
			case 19:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// Deletion follows the same bound-or-intent split as the downloads.
						if (audioCacheService != null)
							audioCacheService.deleteCachedAudio(track.uri);
						else {
							Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
			}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else
			result = super.onContextItemSelected(item);
		return result;
	}
	private String buildNowPlayingText(AudioItem track)
	{
		String text = "";
		if (track != null)
		{
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = track.artist, album = track.album, year = track.year;
				boolean artistExists = (trackArtist != null && trackArtist.length() > 0);
				boolean albumExists = (album != null && album.length() > 0);
				boolean yearExists = (year != null && year.length() > 0);
				text = trackTitle;
				if (artistExists || albumExists || yearExists)
				{
					text += " (";
					if (artistExists)
					{
						text += trackArtist;
						if (albumExists)
							text += ", " + album;
						if (yearExists)
							text += ", " + year;
					} else if (albumExists)
					{
						text += album;
						if (yearExists)
							text += ", " + year;
					} else if (yearExists)
					{
						text += year;
					}
					text += ")";
				}
				if (track.hasWebUri())
				{
					if (text.length() > 0)
						text += " ";
					text += track.uri;
				}
			} else
			{
				if (track.uri != null && track.uri.length() > 0)
				{
					text = track.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}
	private void showToast(final String text)
	{
		if (text == null || text.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(Audio260785.this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	/**
	 * Requests write access to external storage. type is the ringtone
	 * type, and position is the position in the playlist.
	 */
	private void requestStoragePermission(final int type, final int position)
	{
		// The ringtone type (1 ringtone, 2 notification, 3 alarm) goes into
		// pendingPermissionRequest and the playlist position into pendingPermissionPosition.
		// onRequestPermissionsResult and onActivityResult read them that way round, so keep both
		// in step when changing either field.
		pendingPermissionRequest = type;
		pendingPermissionPosition = position;
		// When access is already granted, the ringtone is set at once and the pending pair is
		// cleared. Otherwise the answer arrives asynchronously and the pair stays set.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Provide an additional rationale to the user. This would
				// happen if the user denied the
				// request previously, but didn't check the "Don't ask again"
				// checkbox.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type, which
							// onRequestPermissionsResult maps back to 1 ringtone, 2 notification
							// or 3 alarm.
							ActivityCompat.requestPermissions(Audio260785.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else
			{
				// Request the permission. The result will be received in
				// onRequestPermissionResult(...)
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// The permission was already granted
			switch (type) {
			case 3:
				setRingtoneOf(position, RingtoneManager.TYPE_ALARM);
				break;
			case 2:
				setRingtoneOf(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 1:
				setRingtoneOf(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	private boolean isPhoneReady()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private void requestSettingsPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					String packageName = "com.garsavio.rhomairama";
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + packageName));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted
				setRingtoneOf(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted
				setRingtoneOf(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted
				setRingtoneOf(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
				{
					requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
				}
			} else
			{
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	private void loadPlaylistFromResources()
	{
		// The manager gets an empty playlist carrying the id, modes and owner through its static
		// cache, and the resource array ids through extras. It answers with PLAYLIST_EXPANDED, and
		// because of the save flag it also writes the file. The refresh progress stays visible
		// until that broadcast or an expansion error.
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260785_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Audio260785/playlist_742198_633959_260785";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist source = builder.build();
		Audio260785_PlaylistManager.setCachedPlaylist(source);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260785_track_files);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260785_track_titles);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260785_track_descriptions);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260785_track_types);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260785_playlist.json");
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Asks the playlist manager to load the saved playlist, accepting it only
	 * up to the given age.
	 */
	private void loadPlaylistWithMaxAge(long ageMilliSecs)
	{
		// The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall
		// back to expansion.
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260785.PlaylistManager.action.LOAD", null, this, Audio260785_PlaylistManager.class);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260785_playlist.json");
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
		startService(intent);
	}
	/**
	 * Starts playing the given track of the current playlist.
	 * 
	 * @param trackIndex
	 *            The playlist track to play.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			// The local current index moves even when nothing plays, because the track is looked
			// up through the adapter and the service may be missing.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		 {
			track = ((PlaylistAdapter)adapter).getItem(trackIndex);
		}
		// Playback needs both a track at that index and a service reference.
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar fetch the now-playing text again
			// for the new track.
			trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected refreshes the seek bar.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}
	/**
	 * Update the seek bar.
	 */
	private void updateSeekBar()
	{
		int duration;
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null)
						setTrackTitleText(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}
					// A duration of -1 means the service cannot report one, and the total shows
					// 0:00.
					duration = audioService.getDuration();
					if (duration != -1)
						setTimeTotalText(TimeFormat.format(duration));
					else
						setTimeTotalText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);
				// Only drags by the user seek the service; progress set by code also fires this
				// callback but is filtered out by fromUser.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setTimeCurrentText(TimeFormat.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		// If no shared preferences, check current repeatMode
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		// If no shared preferences, check current shuffleMode
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260785));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Restore position in playlist
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}
			// If pending refresh from service, do it now
			if (pendingPlaylistRefresh)
			{
				if (playlist != null && audioService != null)
				{
					// A deferred refresh starts the first track only when the service is stopped,
					// or paused on a different playlist. It stays pending until both a playlist
					// and the service exist.
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
						playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}
		}
	}
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	private void setTimeTotalText(String time)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}
	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		// The playlist goes into the manager's static cache before the intent, so the manager
		// finds it when the SAVE action is handled.
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260785.PlaylistManager.action.SAVE", null, this, Audio260785_PlaylistManager.class);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260785_playlist.json");
		Audio260785_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Hands a new playlist to the service, keeping the track the service is
	 * on selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackIndex = newPlaylist.indexOf(serviceTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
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
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio260785_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				loadPlaylistFromResources();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance survives a configuration change; onPause clears the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is refreshed on each start, before binding.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when no bind is done or in progress. The bind creates the service if needed,
		// and the START action comes with the intent.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.garsavio.rhomairama.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start. onStop unregisters it and sets the field
		// back to null, which allows the next registration.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.broadcast.STATE_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.POSITION_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.TRACK_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garsavio.rhomairama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Often runs before the bind completes. With no service the seek bar is disabled, and
		// onServiceConnected updates it again.
		updateSeekBar();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving.
		if (playlistExpandable && !Audio260785_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending is unbound too. Unbinding resets both flags so the next onStart binds
		// again.
		if (serviceBound || serviceStarting)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so that the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	private boolean isNewStatus(String uri) {
		// False for a null uri or for the uri recorded in lastBadHtml, and true otherwise.
		return (uri != null) && !uri.equals(lastBadHtml);
	}
	private void fillTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		// Without metadata, only the item title shows. With metadata, the song title follows two
		// line breaks. The status block lists online or offline state, current and unique
		// listeners, the peak, the maximum and the bitrate on separate lines. Artist, album and
		// year are emptied, so those sections are hidden.
		if (result == null || result == ShoutcastMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineBreaks = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineBreaks + lineBreaks + result.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A nonzero status is shown as online, and zero as offline.
			String streamStatusString = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			StringBuilder sb = new StringBuilder(streamStatusString);
			sb.append(lineBreaks);
			sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
			sb.append(lineBreaks);
			sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
			sb.append(lineBreaks);
			sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
			sb.append(lineBreaks);
			sb.append(getString(R.string.metadata_bitrate, result.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		// Clears the fetch state. Then either posts the failure runnable or, on the main thread,
		// replaces the progress dialog with the filled-in info dialog.
		metadataTask = null;
		pendingTrackInfoItem = null;
		// A stream whose status page could not be had (remembered in lastBadHtml) gets the failure
		// toast instead of the dialog.
		if (handler != null && !isNewStatus(item.uri))
			handler.post(new Audio260785TrackInfoFailure(this));
		else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					applyTrackInfo();
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(item.uri);
				}
			});
		}
	}
	void applyTrackInfo() {
		// The fetch is over: a restart must not fetch again.
		metadataTask = null;
		pendingTrackInfoItem = null;
		// A new info dialog opens scrolled to the top.
		trackInfoScrollY = 0;
	}
	/**
	 * Update the track title in the Music Controls.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist shared = null;
		if (audioService != null)
			shared = audioService.getPlaylist();
		if (shared != null) {
			shared.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !shared.hasSameOrder(playlist) : true))
				shared.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	/**
	 * Update the shuffle indicator in Music Controls.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			Resources res = getResources();
			switch (shuffleMode)
			{
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			Resources res = getResources();
			switch (repeatMode)
			{
			case ALL_TRACKS:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
			default:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}
	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	private void setTimeCurrentText(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = currentShuffleMode();
				int id;
				switch (mode)
				{
				case SEQUENTIAL:
					id = R.id.shuffle_mode_off;
					break;
					
				case SHUFFLE:
					id = R.id.shuffle_mode_on;
					break;
					
				default:
					id = R.id.shuffle_mode_off;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = currentRepeatMode();
				int id;
				switch (mode)
				{
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean result = true;
		switch (id)
		{
		// Shuffle entries also run the base handler, whose result is returned. Repeat entries use
		// it only when there is no playlist.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = super.onOptionsItemSelected(item);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = super.onOptionsItemSelected(item);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else
				result = super.onOptionsItemSelected(item);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else
				result = super.onOptionsItemSelected(item);
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else
				result = super.onOptionsItemSelected(item);
			break;
		case R.id.share:
		{
			String text = "";
			// Prefers the service's now-playing text, unless it is empty or the no_track text,
			// followed by the current track's web uri. Without a prepared player, it uses the
			// playlist's current item. Failing both, it uses the app label.
			if (audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.hasWebUri())
				{
					if (text.length() > 0)
						text += " ";
					text += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentTrack = playlist.getCurrentItem();
				text = buildNowPlayingText(currentTrack);
			}
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
		}
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		case R.id.refresh:
		{
			// Save current list position
			savePlaylistPosition();
			// Reload this list
			loadPlaylistFromResources();
			getAnalyticsCategory();
			getActivityTitleForAnalytics();
		}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				showToast(getString(R.string.sound_set));
			} else if ("com.garsavio.rhomairama.SetRingtoneService.ERROR".equals(action))
			{
				showToast(getString(R.string.unable_to_set_sound));
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean fromService = false;
			if ("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// fromService is decided against the old playlist, before it is replaced, when the
				// service has no list or the same one.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist))
					{
						// Activity playlist is from service, or no service
						// playlist.
						fromService = true;
					}
				}
				// Use current repeat and shuffle mode.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio260785_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// A loaded playlist is written back at once. An expanded one is not saved
					// here, since the expansion request asked the manager to save after expanding.
					savePlaylist();
					if (fromService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Restarts the blinking time when the service holds this playlist but is
					// paused.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
			} else if ("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist))
					{
						// Activity playlist is from service, or no service
						// playlist.
						fromService = true;
					}
				}
				// Use current repeat and shuffle mode.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio260785_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (fromService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.garsavio.rhomairama.Audio260785.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistLoadStatus = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS");
				if (playlistLoadStatus != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistLoadStatus);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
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
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistPlaying())
			{
				if ("com.garsavio.rhomairama.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.garsavio.rhomairama.extra.STATE");
					intent.getIntExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; a missing or unknown
					// name makes valueOf throw.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
					case Preparing:
						// Preparing shows pause at once, stops the blinking, and resets progress
						// and time to zero for the new track.
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						break;

					case Playing:
						// Playing goes through updateSeekBar, which sets the maximum and restarts
						// the once-per-second updater.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					
					// Stopped resets the progress and shows play. The title is blanked unless it
					// already shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					
					default:
						break;
					}
					// After each state change the rows are redrawn so their playback markers
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.garsavio.rhomairama.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.garsavio.rhomairama.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormat.format(position));
					}
				} else if ("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.garsavio.rhomairama.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While stopped, any other text is
					// blanked, unless the title already reads no_track.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitleText(text);
				} else if ("com.garsavio.rhomairama.broadcast.TRACK_CHANGED".equals(action)) {
					
				} else if ("com.garsavio.rhomairama.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE");
					if (text != null)
						setTrackTitleText(text);
				}
			}
		}
	}
	/**
	 * An AsyncTask that brings the cache states of the playlist's tracks up to
	 * date in the background, then refreshes the recycler view if anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's fields from the worker
		 * thread.
		 */
		Audio260785 activity;
		@Override
		protected final void onCancelled() {
			
		}
		@Override
		protected final Object doInBackground(Object[] ignore) {
			// Returns true when any cache entry changed, which makes onPostExecute redraw the
			// list. Each loop step checks for cancellation, which onStop requests.
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowExternalStorage, allowDownload;
				allowExternalStorage = NetworkState.isAvailable();
				allowDownload = NetworkState.isDownloadAllowed();
				// With a service, it also uses the service's current item, or AudioItem.empty()
				// when the service holds another playlist.
				if (activity.audioService != null) {
					boolean servicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < count; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Cached file is missing, or external storage is not allowed
									if (!(allowExternalStorage && activity.hasCachedFile(uri))) {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								CacheItem.CacheStatus cacheState = cacheItem.status;
								// Queued downloads start only when downloading is allowed, and
								// never for live streams or items that are not downloadable.
								if (allowDownload && cacheState == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheStatus.PLAYING ||
										cacheState == CacheItem.CacheStatus.STREAMING)
										&& (!servicePlaying || !isCurrent)) {
									// The track is no longer the one being played
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
							// Mark the cache state of the current track
							if (servicePlaying && isCurrent) {
								// The current track's entry is marked STREAMING or PLAYING while
								// playing, or PAUSED; a stopped service leaves it as it is.
								if (activity.audioService.isPlaying()) {
									// The track is playing
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									// The track is paused
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded marks are checked.
					int count = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < count; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Cached file is missing, or external storage is not allowed
									if (!(allowExternalStorage && activity.hasCachedFile(uri))) {
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes results as Object. onPostExecute unboxes it.
			return new Boolean(result);
		}
		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean updateRecyclerView = (Boolean)resultObject;
			// A cancelled task or a missing recycler skips the redraw.
			if (!isCancelled() && updateRecyclerView && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();					
			}
		}
	}
}
