/*
 * The screen follows one lifecycle. onCreate registers both receivers and asks the manager to
 * load, onStart binds AudioService, onStop unbinds it, and onDestroy unregisters and cancels any
 * fetch. The manager's broadcasts supply the playlist, while the bound service and its broadcasts
 * drive the controls. The controls follow the service only while it plays this same playlist, as
 * isPlaylistPlaying checks. The six trackInfo strings, lastBadHtml and showingTrackInfo are the
 * state shared with the nested helpers, which write the fields before applyTrackInfo copies them
 * into dialog 2's view. Those fields survive a restart through the saved instance state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen whose playlist is expandable: Audio260793_PlaylistManager loads it from its saved
 * file, or, when there is none under a day old, expands it from the screen's resource arrays (a FEED
 * entry becomes the feed's tracks) and saves it; the refresh action expands it again. A tap on a
 * track plays it through AudioService, and the music controls follow the service. The context
 * menu's track info shows a stream's status or a file's tags through its helpers
 * StreamStatusListener, TagsListener, PlainTrackInfo and TrackInfoFailure: dialog 3 while they are
 * fetched, then dialog 2, or the failure toast.
 */
public class Audio260793 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Prefix of the manager's actions ("action.LOAD", "action.EXPAND") and broadcasts
	 * ("broadcast.…"). The filter in onCreate and PlaylistManagerReceiver build their strings from
	 * it, so it must match what the manager sends.
	 */
	private static final String MANAGER = "com.garsavio.rhomairama.Audio260793.PlaylistManager.";
	/**
	 * Prefix of the extra keys the manager reads, such as EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.garsavio.rhomairama.PlaylistManager.extra.";
	/**
	 * The one file that LOAD reads and EXPAND saves, so the next load within a day finds what an
	 * expansion wrote.
	 */
	private static final String PLAYLIST_FILE = "Audio260793_playlist.json";
	
	/**
	 * The texts of the info dialog (dialog 2). The helpers set them all before applyTrackInfo
	 * copies them in, and they are saved across a restart.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from when dialog 2 is shown until its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/** The stream whose status page last failed; its track info opens without a new fetch. */
	volatile String lastBadHtml;
	/**
	 * The fetch under way, or null. A cancel of dialog 3 and onDestroy reach the fetch through
	 * here, and a non-null value at save time restarts the fetch after a restart.
	 */
	MetadataTask metadataTask;
	/** The track whose info is asked for. */
	private AudioItem trackInfoItem;
	/**
	 * Dialog 2's content view, made once in onCreateDialog; it is null before that, and
	 * applyTrackInfo then copies nothing.
	 */
	private View trackInfoView;
	/**
	 * Made with the activity on the main thread, so what is posted runs there: the one-second
	 * progress loop and the track info helpers.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Null until the manager's first PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	/**
	 * Null until the options menu is built; showRefreshAction and hideRefreshAction check for
	 * that.
	 */
	private MenuItem refreshMenuItem;
	/** An expansion is running: the refresh action shows its spinner. */
	private boolean refreshing;
	/**
	 * Null while unbound: before onServiceConnected, and from onStop on.
	 */
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private TextView trackTitleView, timeCurrentView, timeTotalView;
	private SeekBar seekBar;
	private View playButton, pauseButton;
	
	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceReference holds the service itself.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// A playlist loaded before the binding completed is handed to the service now.
			if (playlist != null)
				setPlaylist(playlist);
			updateControls();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};
	/** Blinks the elapsed time while the track is paused. */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			timeCurrentView.setVisibility(timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	});
	/**
	 * updateControls reposts this a second later while playing, so each run schedules the next.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateControls();
		}
	};
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return new AndromoActivity.ParentChecker().isReachable(this, "material");
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260793_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// The controls' icons take the toolbar's text colour, the toolbar theme's when none is given.
		int color = foregroundColor;
		if (color == -1)
			color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme)));
		// These views exist by now: AndromoActivity calls this from onPostCreate, after onCreate
		// has inflated the controls.
		for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.next })
			((ImageView)findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate has set the layout, so findViewById works from here on.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio260793_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// Until it is inflated the stub holds no controls, so the lookups below need this done
		// first.
		stub.inflate();
		// This screen has no shuffle or repeat.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		playButton = findViewById(R.id.play);
		pauseButton = findViewById(R.id.pause);
		for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.next })
			findViewById(id).setOnClickListener(this);
		trackTitleView = (TextView)findViewById(R.id.track_title);
		timeCurrentView = (TextView)findViewById(R.id.time_current);
		timeTotalView = (TextView)findViewById(R.id.time_total);
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only a drag by the user, on the playlist the service is playing, seeks. The
				// setProgress calls in updateControls pass fromUser as false and do nothing here.
				if (fromUser && isPlaylistPlaying()) {
					audioService.seekTo(progress);
					timeCurrentView.setText(TimeFormat.format(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The volume keys then change the music stream while this screen shows.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The managers' results come while the screen lives, also while it is stopped.
		playlistManagerReceiver = new PlaylistManagerReceiver();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(MANAGER + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Paired with the unregisterReceiver calls in onDestroy.
		registerReceiver(playlistManagerReceiver, filter);
		audioServiceReceiver = new AudioServiceReceiver();
		filter = new IntentFilter();
		// AudioServiceReceiver treats STATE_CHANGED, POSITION_CHANGED and TRACK_CHANGED alike, and
		// handles the other two through their extras.
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction("com.garsavio.rhomairama.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(audioServiceReceiver, filter);
		// The saved playlist, if under a day old; else PLAYLIST_NOT_LOADED has it expanded.
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio260793_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		startService(intent);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// After a turn the info dialog shows the same texts, and a fetch under way starts again.
		outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription, lastBadHtml });
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The item is saved only while a fetch runs, and its presence is what marks the fetch as
		// unfinished.
		if (metadataTask != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Read in the order written: title, artist, album, year, shoutcast and description, then
		// lastBadHtml at index 6.
		String[] info = savedInstanceState.getStringArray("TrackInfo");
		trackInfoTitle = info[0];
		trackInfoArtist = info[1];
		trackInfoAlbum = info[2];
		trackInfoYear = info[3];
		trackInfoShoutcast = info[4];
		trackInfoDescription = info[5];
		lastBadHtml = info[6];
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		// The dialogs that showed come back here.
		super.onRestoreInstanceState(savedInstanceState);
		// Null when no fetch was running; otherwise the request is made again, dialog 3 included.
		AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
		if (item != null)
			requestTrackInfo(item);
	}
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent("com.garsavio.rhomairama.audio.action.START", null, this, AudioService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the connection's callbacks
		// then set audioService.
		bindService(intent, playbackConnection, BIND_AUTO_CREATE);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// audioService is cleared by hand because onServiceDisconnected is not called for an
		// unbind.
		unbindService(playbackConnection);
		audioService = null;
		// Without the service the loop and the blink have nothing to follow; onServiceConnected
		// restarts the loop through updateControls.
		handler.removeCallbacks(progressUpdater);
		blinkTimer.stop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(playlistManagerReceiver);
		unregisterReceiver(audioServiceReceiver);
		if (metadataTask != null)
			metadataTask.cancel(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		// Of the shared options this screen offers refresh alone.
		for (int id : new int[] { R.id.share, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track, R.id.stop })
			menu.removeItem(id);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A menu rebuilt during an expansion shows the spinner again.
		if (refreshing)
			showRefreshAction();
		// hideMenu is false, so the result is the superclass's answer.
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item but refresh, home included, goes to AndromoActivity.
		if (item.getItemId() != R.id.refresh)
			return super.onOptionsItemSelected(item);
		expandPlaylist();
		return true;
	}
	/**
	 * Has the manager expand the resource arrays into a new playlist, which it saves; until its
	 * broadcast the refresh action spins.
	 */
	private void expandPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Audio260793/playlist";
		builder.ownerClassName = getClass().getName();
		// The manager expands its current playlist: this empty one gives the id and modes.
		Audio260793_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio260793_PlaylistManager.class);
		// The manager receives the arrays as resource ids and reads them itself.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio260793_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio260793_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio260793_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio260793_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		// With this save, the next LOAD within a day finds the expanded list in PLAYLIST_FILE.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on the manager's PLAYLIST_EXPANDED or ERROR broadcast.
		showRefreshAction();
	}
	private void showRefreshAction() {
		// Recorded even without a menu, so that onCreateOptionsMenu can catch up.
		refreshing = true;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}
	void hideRefreshAction() {
		refreshing = false;
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	/**
	 * Lists a loaded or expanded playlist. A service on this playlist, or on none, plays on from
	 * it, with its track still marked, and the controls show its state and now-playing text.
	 */
	private void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// The service takes the new list only if it has none or already plays this one. A service
		// playing another screen's list is left alone, and this list is then only shown.
		if (audioService != null && (audioService.getPlaylist() == null || newPlaylist.matches(audioService.getPlaylist()))) {
			// The playing track is found in the new list by its uri and marked as current.
			if (audioService.getCurrentItem() != null)
				newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(audioService.getCurrentItem().uri));
			audioService.setPlaylist(newPlaylist);
		}
		refreshTrackList();
		updateControls();
		// Only for this list; otherwise the title text keeps what it had.
		if (isPlaylistPlaying())
			trackTitleView.setText(audioService.getNowPlayingText());
	}
	void refreshTrackList() {
		// The adapter is made on the first call and is only handed new lists after that.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row));
		else
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
	}
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	@Override
	public void onTrackSelected(int position) {
		playTrackAt(position);
	}
	private void playTrackAt(int index) {
		// With no service yet, no list, or a position out of range, the tap does nothing.
		if (audioService == null || playlist == null || !playlist.isValidIndex(index))
			return;
		// The service switches to this list even when it was playing another screen's.
		audioService.setPlaylist(playlist);
		audioService.setResumePlayback(false);
		// The play action's name comes from the service, and the index travels as an extra.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", index);
		startService(intent);
	}
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// For play, any negative current index gives 0, the first track; an index of 3 stays 3.
		if (id == R.id.play) {
			// The current track again (a paused one resumes), or the first.
			if (playlist != null)
				playTrackAt(Math.max(playlist.getCurrentIndex(), 0));
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
		} else if (isPlaylistPlaying()) {
			// Only prev, play, pause and next call here, so any id other than prev means next.
			String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
			startService(new Intent(action, null, this, AudioService.class));
		} else if (playlist != null) {
			// The service plays another list: previous and next only move the selection.
			if (id == R.id.prev)
				playlist.previous();
			else
				playlist.next(Playlist.AddTrigger.MANUAL);
			// Redraws the rows so the moved mark shows.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
	/**
	 * The controls show the service's track when it plays this playlist: its position and length,
	 * and pause while it plays, when they follow it each second.
	 */
	private void updateControls() {
		// Cleared first and reposted only while playing, so at most one update is ever pending.
		handler.removeCallbacks(progressUpdater);
		boolean ours = isPlaylistPlaying();
		// When the list is not ours or the track is not prepared, duration is 0 and so is
		// position. That gives an empty seek bar with both times formatted from 0, and any
		// negative reading is raised to 0.
		int duration = ours && audioService.isPrepared() ? Math.max(audioService.getDuration(), 0) : 0;
		int position = duration > 0 ? Math.max(audioService.getCurrentPosition(), 0) : 0;
		// Enabled only for our list, which also gates onProgressChanged.
		seekBar.setEnabled(ours);
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		timeCurrentView.setText(TimeFormat.format(position));
		timeTotalView.setText(TimeFormat.format(duration));
		// Playing means ours, not paused and not stopped; the pause button then shows in place of
		// play.
		boolean playing = ours && !audioService.isPaused() && !audioService.isStopped();
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		if (playing)
			handler.postDelayed(progressUpdater, 1000L);
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The item id carries the track's position, and group 6 marks the entry as this menu's;
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is checked again because the list may have changed while the menu was open.
		if (item.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(item.getItemId()))
			return super.onContextItemSelected(item);
		requestTrackInfo(playlist.getItem(item.getItemId()));
		return true;
	}
	/**
	 * Shows the progress dialog while the stream's status or the file's tags are fetched; the
	 * helpers then show the info dialog, or the failure toast.
	 */
	private void requestTrackInfo(AudioItem item) {
		// Kept so that onSaveInstanceState can store it while the fetch runs.
		trackInfoItem = item;
		// Shown first; the helpers and showTrackInfo remove it.
		showDialog(3);
		if (item.type.isLiveStream()) {
			if (item.uri.equals(lastBadHtml)) {
				// Posted, so it runs on a later turn of the main loop, after this call returns.
				handler.post(new PlainTrackInfo(this, item));
			} else {
				MetadataFetchTask task = new MetadataFetchTask(new StreamStatusListener(this, item));
				// Stored before execute so that a cancel of dialog 3 can reach it at once.
				metadataTask = task;
				task.execute(item.uri);
			}
		} else if (item.isAsset()) {
			try {
				// openFd throws an IOException for an asset it cannot give a descriptor for, such
				// as a compressed one; the failure toast is then posted.
				AssetFileDescriptor afd = getAssets().openFd(item.uri);
				AssetMetadataTask task = new AssetMetadataTask(new TagsListener(this, item));
				metadataTask = task;
				task.execute(afd);
			} catch (IOException e) {
				handler.post(new TrackInfoFailure(this));
			}
		} else {
			// Any other item is read by its uri through FileMetadataTask.
			FileMetadataTask task = new FileMetadataTask(new TagsListener(this, item));
			metadataTask = task;
			task.execute(item.uri);
		}
	}
	/**
	 * The stream's status, its song after the title; a stream whose status page could not be had
	 * (lastBadHtml) gets the failure toast instead.
	 */
	void showTrackInfo(AudioItem item, ShoutcastMetadata meta) {
		// The fetch has reported, so nothing is left to cancel.
		metadataTask = null;
		if (item.uri.equals(lastBadHtml)) {
			new TrackInfoFailure(this).run();
			return;
		}
		removeDialog(3);
		// An item titled "Radio" with song title "Tune" gives "Radio\n\nTune"; an empty song title
		// leaves just "Radio".
		trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + "\n\n" + meta.getSongTitle() : item.title;
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		// Five lines joined by newlines: online when status is nonzero, else offline; then current
		// and unique listeners, peak, max and bitrate.
		trackInfoShoutcast = TextUtils.join("\n", new String[] {
			getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline),
			getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners),
			getString(R.string.metadata_peak_listeners, meta.peakListeners),
			getString(R.string.metadata_max_listeners, meta.maxListeners),
			getString(R.string.metadata_bitrate, meta.bitrate) });
		trackInfoDescription = item.description;
		applyTrackInfo();
		showingTrackInfo = true;
		showDialog(2);
	}
	/** Puts the trackInfo fields into the info dialog; a section with nothing to show is hidden. */
	void applyTrackInfo() {
		// The fetch, if any, is over.
		metadataTask = null;
		// Before dialog 2 exists nothing is copied, and onPrepareDialog calls this again when the
		// dialog shows. An empty or null title shows the track_has_no_title string.
		if (trackInfoView == null)
			return;
		((TextView)trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		// The view is reused for every request, so it is scrolled back to the top.
		trackInfoView.scrollTo(0, 0);
	}
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Null and "" both hide the heading, its line and the text.
		int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView view = (TextView)trackInfoView.findViewById(textId);
		view.setText(text);
		view.setVisibility(visibility);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Made once and kept in trackInfoView. Later showDialog(2) calls reuse this dialog,
			// and onPrepareDialog refills it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag that is saved across a restart.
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
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch: a cancelled task reports nothing.
					if (metadataTask != null)
						metadataTask.cancel(true);
					// Cleared even if already null, so a save after this restarts nothing.
					metadataTask = null;
					// Removed rather than just dismissed, so the next showDialog(3) builds it
					// anew.
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog(2), including for a dialog restored after a restart, so the
		// view gets the current fields.
		if (id == 2)
			applyTrackInfo();
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is not in the intent: LOADED and EXPANDED are answered by reading the
			// manager's static current playlist.
			String action = intent.getAction();
			// NOT_LOADED means there is no saved list to use. The list is then expanded from
			// resources, and the EXPANDED broadcast that follows lists it.
			if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				// A failed load or expansion only stops the spinner; the list already shown stays.
				hideRefreshAction();
			} else {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED
				setPlaylist(Audio260793_PlaylistManager.getCurrentPlaylist());
				if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action))
					hideRefreshAction();
			}
		}
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the service's news of this playlist.
			if (!isPlaylistPlaying())
				return;
			String action = intent.getAction();
			if ("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				trackTitleView.setText(intent.getStringExtra("com.garsavio.rhomairama.extra.NOW_PLAYING_TEXT"));
			} else if ("com.garsavio.rhomairama.broadcast.ERROR".equals(action)) {
				trackTitleView.setText(intent.getStringExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE"));
			} else {
				// STATE_CHANGED, POSITION_CHANGED or TRACK_CHANGED
				if (audioService.isPaused()) {
					// Paused starts the blink. Any other state stops it and makes the time visible
					// again, since the blink may have stopped on its hidden phase.
					blinkTimer.start();
				} else {
					blinkTimer.stop();
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				updateControls();
				// Redraws the rows so the playing track's mark follows.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Listener bound to one AudioItem. It passes that item, together with the loaded metadata, to
	 * showTrackInfo.
	 */
	static final class StreamStatusListener implements MetadataFetchTask.LoadListener {
		final Audio260793 audio;
		private final AudioItem item;

		StreamStatusListener(Audio260793 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(ShoutcastMetadata meta) {
			audio.showTrackInfo(item, meta);
		}

		@Override
		public final void onError(String message, int errCode) {
			// Any other error code is dropped, and lastBadHtml keeps its previous value.
			switch (errCode) {
			case MetadataFetchTask.NOT_A_STATUS_PAGE:
			case MetadataFetchTask.NO_ANSWER:
				// Only these error codes keep the message.
				audio.lastBadHtml = message;
				break;
			}
		}
	}

	/**
	 * Callback bound to one AudioItem. The title and description always come from the item, not from
	 * the fetched info.
	 */
	static final class TagsListener implements TrackInfoCallback {
		final Audio260793 audio;
		private final AudioItem item;

		TagsListener(Audio260793 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			// Display the retrieved track information.
			audio.removeDialog(3);
			audio.hideRefreshAction();

			audio.trackInfoTitle = item.title;
			// A null info leaves artist, album and year blank rather than null. The Shoutcast field is
			// always blank here.
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.applyTrackInfo();
			audio.showingTrackInfo = true;
			audio.refreshTrackList();
			audio.showDialog(2);
		}
	}

	/**
	 * Fallback when no track info could be retrieved. It shows the item's own title and description,
	 * with every fetched field blank.
	 */
	static final class PlainTrackInfo implements Runnable {
		final Audio260793 audio;
		private final AudioItem item;

		PlainTrackInfo(Audio260793 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Display some meager track information, since none could be retrieved.
			audio.removeDialog(3);
			audio.hideRefreshAction();
			audio.refreshTrackList();

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.applyTrackInfo();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and shows a toast. No track info field changes.
	 */
	static final class TrackInfoFailure implements Runnable {
		final Audio260793 audio;

		TrackInfoFailure(Audio260793 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed, so the next request builds a new one.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
