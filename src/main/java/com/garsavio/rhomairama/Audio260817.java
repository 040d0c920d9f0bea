/*
 * Shows an audio playlist in a RecyclerView and steers AudioService with start-service intents,
 * while a broadcast receiver mirrors the service's state into the seek bar, time labels, title and
 * play/pause buttons. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio260817_PlaylistManager, which answers by
 * broadcast and hands results over through its static current-playlist slot. onStart binds the
 * service and registers three receivers; onStop saves, unbinds and unregisters them. Context menu
 * entries open track info, share text, or set a track as a system sound after permission steps.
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
 * The activity is the click listener for the control buttons wired in onCreate, and the playlist
 * adapter's item-click and context-menu listener, so row taps reach onTrackSelected and per-row
 * menus are built by onCreateTrackContextMenu.
 */
public class Audio260817 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Resource id handed to AppLabel.getLabel for the fallback share text; onCreate fills it once
	 * per instance.
	 */
	int defaultTitleRes = -1;

	/**
	 * Cached lookups of the two buttons that updatePlayButtons swaps; once both are found, exactly
	 * one of them is visible after each update.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Dispatches on the tapped view's id. Play, pause and stop do nothing until the service is
	 * bound. Previous and next go to the service only while it is playing this playlist
	 * (isPlaybackActive); otherwise they move the local playlist's cursor, so the next play starts
	 * from the moved track. Shuffle toggles between two modes and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, each change announced by a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Start or resume playback
				if (audioService != null) {
					// The service is given this playlist on every tap. It starts at the playlist's
					// current index, or at 0 with no playlist or no current track.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int currentItem = 0;
					if (playlist != null) {
						currentItem = Math.max(playlist.getCurrentIndex(), 0);
					}
					intent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", currentItem);
					intent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				// Pause the current track
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				// Stop the current track
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				// Go to the previous track
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);

				} else {
					// Without a matching service playlist the tap only moves the local cursor, and
					// notifyDataSetChanged redraws every row so rows that depend on the current
					// index follow it.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(Audio260817.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				// Go to the next track
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);

				} else {
					if (playlist != null) {
						playlist.next(Playlist.AddTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(Audio260817.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));

				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

				}
			}
		}
	}

	/**
	 * The group id picks the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
	 * 11 download with autoplay, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
	 * stop, 18 reset position, 19 delete cached copy. Each of these groups marks the item handled
	 * even when its feature switch is off or a precondition fails, so only other groups reach the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		// The menu item id holds the playlist position and the group id holds the action, as set
		// in onCreateTrackContextMenu. -1 is not a position.
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Setting a system sound may need two grants. When settings are writable
					// (always so before runtime grants, see canWriteSettings) the flow goes
					// straight to the storage step; otherwise the write-settings screen comes
					// first and onActivityResult continues with the stored request code and
					// position. Groups 2 and 3 follow the same pattern.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);

						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE,
									position);
						}
					}

					handled = true;
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);

						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION,
									position);
						}
					}

					handled = true;
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);

						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM,
									position);
						}
					}

					handled = true;
					break;

				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem =
									playlist.getItem(position);

							if (audioItem != null) {
								// describeItem builds the text from title, artist, album, year and
								// web URI; the label fallback below is used only when that text is
								// empty.
								String subject = describeItem(audioItem);
								if (subject.length() == 0) {
									subject = AppLabel.getLabel(this, defaultTitleRes);
									subject = getString(R.string.listening_to, subject);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, subject);

							} else {
								Toast.makeText(Audio260817.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(Audio260817.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							// When the playlist or item was missing, a toast has already explained
							// it and nothing is shared.
							startActivity(shareIntent);
						}
					}

					handled = true;
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is parked in pendingTrackInfoItem before the progress
							// dialog is shown: onPrepareDialog reads it to start the fetch, and
							// onSaveInstanceState stores it so a recreated activity still has it
							// when the dialog is prepared again.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}

					handled = true;
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);

						if (audioItem != null) {
							// Only downloadable, non-live items are cached. A bound cache service
							// is called directly; otherwise the same download is requested through
							// an intent to AudioCacheService carrying the URI and the autoplay
							// flag, true here and false in group 12.
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadAudio(audioItem.uri, false, true);

									} else {
										Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", true);
										startService(intent);
									}

									eventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}

					handled = true;
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);

						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadAudio(audioItem.uri, false, false);

									} else {
										Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}

					handled = true;
					break;

				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback, so
					// without one the entry does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem =
								playlist.getItem(position);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					handled = true;
					break;

				case 14:
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 15:
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 16:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service is playing this playlist and
						// the touched row is its current track; any other row is consumed without
						// effect.
						boolean doPlay = playlist.matches(audioService.getPlaylist());
						if (doPlay) {
							doPlay = playlist.isCurrentIndex(position);
							if (doPlay) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);

								Intent intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}

					handled = true;
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean doStop = playlist.matches(audioService.getPlaylist());
						if (doStop) {
							doStop = playlist.isCurrentIndex(position);
							if (doStop) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);

								Intent intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}

					handled = true;
					break;

				case 18:
					if (audioService != null && playlist != null) {
						// If the row is the track the service is on, the service is also sought to
						// 0 and told not to resume. In both cases a bound cache service gets 0
						// stored under the row's cache key and the list is redrawn; on another row
						// with no bound cache service nothing changes and nothing is redrawn.
						boolean doReset = playlist.matches(audioService.getPlaylist());
						if (doReset) {
							doReset = playlist.isCurrentIndex(position);
						}

						boolean update = false;
						if (doReset) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
							}

							update = true;

						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getCacheKey(position), 0);
								update = true;
							}
						}

						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedAudio(audioItem.uri);

							} else {
								Intent intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					handled = true;
					break;

			}
		}

		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: inflates the control stub, wires the buttons to onClick, sets up the
	 * list, restores saved state, then obtains the playlist either directly or through the
	 * playlist manager, and finally sets the volume stream, the banner and the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio260817_activity_title);

		// The controls come from a ViewStub, so the button lookups below can only find them once
		// it has been inflated.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id its own layout gives it instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, which lets RecyclerView skip
		// relayout of itself when the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager =
				new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the title resource as not yet looked up.
		if (defaultTitleRes == -1) {
			defaultTitleRes = AppLabel.getDefaultTitleRes(this);
		}

		boolean showTrackInfo = false;
		// Restores what onSaveInstanceState wrote: track info dialog state and texts, the last
		// failing stream URI, the status line and the refresh-spinner flags. The status text goes
		// back into the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO_NAME);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML_NAME);
			AudioItem item = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO_NAME);
			pendingTrackInfoItem = item;
			// Used only below, to pass 0 instead of the 24-hour limit to loadPlaylist when the
			// info dialog was open or a fetch was under way.
			showTrackInfo = showingTrackInfo || (item != null);

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE_NAME);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM_NAME);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST_NAME);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR_NAME);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST_NAME);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION_NAME);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_STATE_NAME);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE_NAME);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE_NAME);
		}

		autoPlayPending = false;
		// If the manager is idle, a new request is made: expandable playlists are loaded from the
		// saved index and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, while other playlists are built right here. If the manager is busy, its
		// pending answer arrives by broadcast, and expandability is recomputed only on a fresh
		// start.
		if (!Audio260817_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio260817_track_types,
					R.array.Audio260817_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				long maxPlaylistAge = PLAYLIST_INDEX_MAX_AGE_MILLISECS;
				if (showingTrackInfo || showTrackInfo) {
					maxPlaylistAge = 0;
				}

				loadPlaylist(maxPlaylistAge);

			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same id is given in expandPlaylist, so playlists built either way carry one
				// id.
				builder.playlistId = "Audio260817/playlist_742198_633959_260817";
				Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio260817_track_files,
						R.array.Audio260817_track_titles,
						R.array.Audio260817_track_descriptions,
						R.array.Audio260817_track_types);

				// Modes come from shared preferences, so a rebuilt playlist starts in the mode
				// last chosen.
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio260817_track_types,
						R.array.Audio260817_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already running gets the refresh spinner; showRefreshAction only
			// records the wish when the menu is not built yet.
			if (Audio260817_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the title colour from the toolbar theme; onToolbarSwatchReady may later call
		// this again with a real colour.
		applyThemeColor(-1);
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog while a fetch runs stops the
	 * task and removes the dialog, so the next showDialog builds and prepares it anew. The info
	 * dialog's view is kept in trackInfoView, where onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset; both its OK button and cancel clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case DIALOG_ID_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});

				dlg = progressDialog;
				break;
			}

			case DIALOG_ID_SHOW_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			}

			default: {
				dlg = super.onCreateDialog(id);
				break;
			}
		}

		return dlg;
	}

	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. The kept refresh item
	 * is stored in refreshMenuItem for showRefreshAction and hideRefreshAction, and a spinner
	 * requested before the menu existed (progressPending) is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh is needed.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu,
				false);
	}

	/**
	 * Stops a running metadata task so its result does not arrive for a finished screen, and drops
	 * the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the list position before the manager expands the playlist. Share builds its
	 * text from the service when it has a prepared track, else from the playlist's current item.
	 * Mode items update preferences, service and playlist through setShuffleMode and
	 * setRepeatMode; the repeat items do so only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share: {
				String subject = "";
				// Example: a prepared service showing now-playing text A, whose current item has a
				// web URI, gives the listening_to string for A, a space, then that URI. The
				// no_track placeholder counts as no title, leaving only the URI.
				if (audioService != null &&
						audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (subject.length() > 0) {
							subject = subject + " ";
						}

						subject = subject + currentItem.uri;
					}

				} else {
					// Without a prepared service, the playlist's current item is described; index
					// -1 leaves the text empty for the fallback below.
					if (playlist != null) {
						int playlistIndex = playlist.getCurrentIndex();
						if (playlistIndex != -1) {
							AudioItem audioItem =
									playlist.getCurrentItem();
							subject = describeItem(audioItem);
						}
					}
				}

				// With nothing to describe, the text falls back to the app's label from
				// AppLabel.getLabel.
				if (subject.length() == 0) {
					subject = AppLabel.getLabel(this, defaultTitleRes);
					subject = getString(R.string.listening_to, subject);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.stop: {
				// Stop the current track
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and playback state to the activity's preferences on every
	 * pause, and clears retainingInstance, which onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it writes the title, falling back to
	 * track_has_no_title, and shows the artist, album, year, stream status and description
	 * sections (each a heading, a line and a text) only when their string is non-empty. For the
	 * progress dialog it starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == DIALOG_ID_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);

					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout pass, when
							// the restored offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// Live streams use MetadataFetchTask unless their URI equals lastBadHtml, in which
			// case an Audio260817PlainTrackInfo runnable is posted instead of fetching. Assets are
			// opened through the AssetManager and read by AssetMetadataTask; any other item is
			// read by FileMetadataTask from its URI. Each running task is kept in trackInfoTask so
			// cancel and onDestroy can stop it.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLast(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio260817StreamStatusListener(this, audioItem));
						trackInfoTask = task;
						task.execute(audioItem.uri);

					} else {
						handler.post(new Audio260817PlainTrackInfo(this, audioItem));
					}

				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback listener = new Audio260817TagsListener(this, audioItem);

					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String assetPath;

							String assetName = audioItem.uri;
							// Example: folder sounds and URI a.mp3 open sounds/a.mp3; a null or
							// empty folder opens a.mp3 itself.
							String subFolder = playlist != null ? playlist.folder : null;
							if (subFolder != null && !"".equals(subFolder)) {
								assetPath = subFolder + "/" + assetName;

							} else {
								assetPath = assetName;
							}

							AssetFileDescriptor afd =
									getAssets().openFd(assetPath);
							task.execute(afd);

						} catch (IOException e) {
							// If the asset can't be opened, the fetch is dropped and the plain
							// track info runnable is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio260817PlainTrackInfo(this, audioItem));
							}
						}

					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}

			} else {
				// With nothing pending, the dialog is removed and the info flag cleared on a later
				// pass of the main loop, after the current showDialog call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							showingTrackInfo = false;
						}
					});
				}
			}
		}
	}

	/**
	 * Ticks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * is shown; an unknown repeat mode ticks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				int menuItemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;

				} else {
					menuItemId = R.id.shuffle_mode_on;
				}

				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues a sound request after the system permission prompt: a grant applies the stored row
	 * with the matching sound type. The pending pair is cleared afterwards whether or not the
	 * grant came, and for unrelated request codes too.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_STORAGE_PERMISSION_FOR_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's last status decides the work: EXPANDED
	 * re-runs the expansion, SAVED reloads from the index with the 24-hour limit, and any other
	 * status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio260817_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_INDEX_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The info dialog's scroll offset is read live from
	 * its scroll view only while the dialog is showing; otherwise no offset is written and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO_NAME,
					pendingTrackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_7_HTML_NAME,
				lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO_NAME,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE_NAME,
				trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM_NAME,
				trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST_NAME,
				trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR_NAME,
				trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST_NAME,
				trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION_NAME,
				trackInfoDescription);
		outState.putBoolean(PROGRESS_PENDING_STATE_NAME, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_STATE_NAME, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE_NAME, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds AudioService unless a bind is already in place or requested; serviceStarted is set
	 * before the bind and cleared only in onStop. Each receiver is created and registered only
	 * while its field is null, which onStop restores, so each is registered once per start.
	 * updateSeekBar fills the bar at once if a service reference survives from an earlier start;
	 * otherwise onServiceConnected does it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.garsavio.rhomairama.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.garsavio.rhomairama.broadcast.STATE_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.POSITION_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.TRACK_CHANGED");
			filter.addAction("com.garsavio.rhomairama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter(
					"com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garsavio.rhomairama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding it. Unbinding happens when a bind was made or only requested, and both flags are
	 * cleared so the next onStart binds again. Receivers are unregistered and nulled, the cached
	 * title and seek bar views are dropped so they are looked up again, and the refresh spinner
	 * collapses.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio260817_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 means the swatch gave no primary colour, and the controls keep their background; the
	 * title colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * First of the two permission steps. It stores the sound request and row, then asks for
	 * confirmation; OK opens the system screen that lets this package modify settings, and
	 * onActivityResult picks up from there. Cancel, the negative button or dismissal clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garsavio.rhomairama"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no runtime write-settings grant to check, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. A playlist carrying
	 * only the id, modes and owner class is placed in the manager's static slot, the array ids and
	 * index file name travel in the intent, and the manager is told to save after expanding. The
	 * spinner starts now; PLAYLIST_EXPANDED or an ERROR broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio260817_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Audio260817/playlist_742198_633959_260817";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio260817_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio260817_track_files);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio260817_track_titles);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio260817_track_descriptions);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio260817_track_types);

		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME",
				PLAYLIST_INDEX_FILE);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Yields audio_event: the type name lower-cased plus a fixed suffix.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * One checker shared by all instances; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Builds the share line for an item, wrapped in the listening_to string. With a title, any of
	 * artist, album and year follow in parentheses, comma-separated in that order, and a web URI
	 * is appended after a space. Example: title Song, artist X, no album, year 1990 gives Song (X,
	 * 1990); title Song with only album Y gives Song (Y). Without a title the URI alone is used; a
	 * null item gives an empty name.
	 */
	private String describeItem(AudioItem item) {
		String itemName = "";
		if (item != null) {
			String audioTitle = item.title;
			if (audioTitle == null || audioTitle.length() <= 0) {
				itemName = item.uri;
				if (itemName != null && itemName.length() > 0) {
					itemName = item.uri;
				}

			} else {
				itemName = audioTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					itemName = itemName + " (";
					if (hasArtist) {
						itemName = itemName + artist;
						if (hasAlbum) {
							itemName = itemName + ", " + album;
						}

						if (hasYear) {
							itemName = itemName + ", " + year;
						}

					} else if (hasAlbum) {
						itemName = itemName + album;
						if (hasYear) {
							itemName = itemName + ", " + year;
						}

					} else if (hasYear) {
						itemName = itemName + year;
					}

					itemName = itemName + ")";
				}

				if (item.hasWebUri()) {
					if (itemName.length() > 0) {
						itemName += " ";
					}

					itemName += item.uri;
				}
			}
		}

		if (itemName == null) {
			itemName = "";
		}

		return getString(R.string.listening_to, itemName);
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String soundName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundName;
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml, the stream URI remembered as
	 * failing. Example: with lastBadHtml holding U, U gives false and any other URI true; a null
	 * URI also gives false, so it is treated like the failing one.
	 */
	private boolean isDifferentFromLast(String newUrl) {
		boolean different = false;
		if (newUrl != null) {
			different = !newUrl.equals(lastBadHtml);
		}

		return different;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a manager reporting
	 * PHONE_TYPE_NONE makes this false. The result hides the ringtone menu entry and blocks
	 * ringtone requests in setAsSound.
	 */
	private boolean hasTelephony() {
		boolean telephony = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			telephony = true;
		} else {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				telephony = true;

			}
		}
		return telephony;
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches
	 * it. Forwarding previous and next, the play/pause swap, the seek bar and the service receiver
	 * all depend on it.
	 */
	private boolean isPlaybackActive() {
		boolean active = false;
		if (audioService != null && playlist != null) {
			active = playlist.matches(audioService.getPlaylist());
		}

		return active;
	}

	/**
	 * Asks the manager to load the saved index, passing maxAge as its age limit; the answer
	 * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.LOAD",
				null, this, Audio260817_PlaylistManager.class);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME",
				PLAYLIST_INDEX_FILE);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist to save is placed in the manager's
	 * static slot before the intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garsavio.rhomairama.Audio260817.PlaylistManager.action.SAVE", null,
				this, Audio260817_PlaylistManager.class);
		intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME",
				PLAYLIST_INDEX_FILE);
		Audio260817_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Keeps the track the service is playing selected in the new playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over without a bound service and a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's playlist differs from the activity's, the new playlist is
				// handed over only if it matches the service's; an unrelated playlist leaves the
				// service untouched.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The playing index is the service playlist's current index while that still
					// points at the item the service reports; otherwise the item is looked for in
					// the new playlist by item, then by URI. Example: current index -1 and the
					// service item found by URI at index 5 selects 5; an item not found gives -1,
					// and that invalid index leaves the new playlist's selection as it was.
					int playingItem = audioServicePlaylist.getCurrentIndex();
					if (playingItem == -1 ||
							!AudioItem.areSame(
									audioServicePlaylist.getItem(playingItem),
									audioService.getCurrentItem())) {
						AudioItem audioItem =
								audioService.getCurrentItem();

						if (audioItem != null) {
							playingItem = newPlaylist.indexOf(audioItem);
							if (playingItem == -1) {
								playingItem = newPlaylist.indexOfUri(audioItem.uri);
							}

						} else {
							playingItem = -1;
						}
					}

					if (newPlaylist.isValidIndex(playingItem)) {
						newPlaylist.setCurrentIndex(playingItem);
					}
				}

				// The new playlist carries the service's playback state over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void applyThemeColor(int titleColor) {
		// -1 means no title color was given, so the toolbar theme's active color is taken. 0 from
		// getAttributeResourceId means the attribute is unset, and themeColor keeps its value.
		if (titleColor == -1) {
			int toolbarTheme =
					ThemeUtils.getAttributeResourceId(this,
							R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}

		} else {
			themeColor = titleColor;
		}

		// Off-state shuffle and repeat icons use indicatorColor, the toolbar theme's secondary
		// text colour derived from themeColor; without a toolbar theme it equals themeColor.
		// Active modes use themeColor, see the indicator updates.
		indicatorColor = themeColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		// Play, pause, previous, next, title and both time labels take themeColor; only the two
		// mode indicators take indicatorColor.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant it receives;
	 * back presses and outside taps reach cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * If the menu is not built yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu starts the spinner once the refresh item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;

		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the spinner when the item exists and drops a remembered request in every case.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and current index in
	 * the activity's private preferences. Nothing is written when the layout manager is missing.
	 */
	private void savePosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0. refreshTrackList scrolls back to
			// this index.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator,
	 * and the PREFS_NAME preferences from which getRepeatMode reads it back. A null or empty
	 * message shows no toast, which the menu items rely on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as metadata
	 * results, run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible. Paused states start
	 * it; Preparing, Stopped and Playing stop it and force the label visible, so it is not left
	 * hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);

						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}

						blinkOn = !blinkOn;
					}
				}
			}
	);
	private boolean blinkOn = false;

	/**
	 * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service's
	 * playlist gets the mode too and is reshuffled only when its order differs from the local one,
	 * so a service holding the same object, or a list in the same order, keeps that order. The
	 * indicator and the PREFS_NAME preference follow; getShuffleMode reads the preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and telephony for ringtones, each failure with its own toast. Passing all,
	 * SetRingtoneService gets the item, the playlist folder and the sound type, and its result
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int soundType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// The position comes from the context menu item's id. An invalid position falls
				// through to the could-not-get-item toast.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();

					} else {
						// hasTelephony is false only on devices whose phone type is
						// PHONE_TYPE_NONE, and there the ringtone is refused.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();

						} else {
							Intent ringtoneIntent = new Intent(this,
									SetRingtoneService.class);
							ringtoneIntent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(ringtoneIntent);
						}
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pause button shows only while the service is playing this playlist. Example: a service
	 * playing another playlist leaves play visible here, since isPlaybackActive is false.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean state = (isPlaying && isPlaybackActive());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (state) {
				playButton.setVisibility(View.GONE);

			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (state) {
				pauseButton.setVisibility(View.VISIBLE);

			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the icon with themeColor; SEQUENTIAL and anything else restore the plain
	 * shuffle icon in indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in themeColor,
	 * and ALL_TRACKS the repeat icon in themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Looks the seek bar up afresh, since onStop drops it, and enables it only while the service
	 * plays this playlist. For a prepared track the maximum is the duration and the progress the
	 * current position, with -1 from the service shown as 0:00, and while playing progressUpdater
	 * is scheduled a second later. The title is written only when the title view was dropped. The
	 * listener is installed on each call and the play/pause pair follows the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int time = audioService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormat.format(time));

					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					time = audioService.getDuration();
					if (time != -1) {
						setTotalTime(TimeFormat.format(time));

					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
														  boolean fromUser) {
								// Only user drags seek; setProgress calls from the updater and
								// broadcasts arrive with fromUser false, so they never loop back
								// into seekTo. The time label follows a drag even when the service
								// plays another playlist.
								if (fromUser) {
									if (audioService != null) {
										if (isPlaybackActive()) {
											audioService.seekTo(progress);
										}

										setCurrentTime(TimeFormat.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}
						});

				updatePlayButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
		}
	}

	/**
	 * Looks the label up once and caches it; a missing view makes the call a no-op. setTotalTime
	 * works the same way.
	 */
	private void setCurrentTime(String displayTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(displayTime);
		}
	}

	private void setTotalTime(String displayTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(displayTime);
		}
	}

	/**
	 * Selects the row in the local playlist, then takes the item at the same position from the
	 * adapter and plays only if it exists and the service is bound. The service gets this
	 * playlist, start position 0 and no resume, then a play intent with the index. The title view
	 * is dropped so the next seek bar update rewrites the title. If not yet bound, the play intent
	 * is also used to bind and onServiceConnected updates the UI; otherwise the seek bar is
	 * refreshed now.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				intent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and later only swaps the playlist into it, then
	 * scrolls to the row stored by savePosition, or row 0 when none was stored.
	 */
	void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist,
						R.layout.audio_list_row_audio260817));

			} else {
				PlaylistAdapter audioListAdapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Track 0 starts when the service is stopped, or paused on another playlist.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * statusText keeps the line so onSaveInstanceState can store it and onCreate can put it back.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Reads the mode stored by setShuffleMode, defaulting to SEQUENTIAL. The playlist, service and
	 * SEQUENTIAL fallbacks are reached only when no preferences object is returned. A stored name
	 * that is not a constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			shuffleMode = Playlist.ShuffleMode
					.valueOf(settings.getString(KEY_PLAYLIST_MODE, defaultValue));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			repeatMode = Playlist.RepeatMode
					.valueOf(settings.getString(KEY_REPEAT_MODE, defaultValue));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when they match, after which both share one object; the playlist manager's LOADED and
	 * EXPANDED broadcasts replace it with the manager's result.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheService;
	/**
	 * Bundle keys: onSaveInstanceState writes each of them and onCreate reads them back.
	 */
	static final String KEY_SHOWING_TRACK_INFO_NAME = "ShowingTrackInfo";
	static final String KEY_LAST_BAD_7_HTML_NAME = "LastBad7Html";
	static final String KEY_GETTING_TRACK_INFO_NAME = "GettingTrackInfo";
	static final String KEY_TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
	static final String KEY_TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
	static final String KEY_TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
	static final String KEY_TRACK_INFO_YEAR_NAME = "TrackInfoYear";
	static final String KEY_TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
	static final String KEY_TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
	static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String STATUS_TEXT = "StatusText";
	static final String NEED_REFRESH_ACTION_STATE_NAME = "NeedRefreshAction";
	static final String PROGRESS_PENDING_STATE_NAME = "StartProgressWhenActionReady";
	static final String PLAYLIST_IS_EXPANDABLE_STATE_NAME = "PlaylistIsExpandable";
	/**
	 * Index file name sent with every load, save and expand request to the playlist manager.
	 */
	static final String PLAYLIST_INDEX_FILE = "Audio260817_playlist.json";
	/**
	 * Keys in the PREFS_NAME preferences holding the enum names of the shuffle and repeat modes.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_NAME =
			"com.garsavio.rhomairama.AudioActivity";

	/**
	 * 86,400,000 ms, which fits in an int and widens to the long age limit of loadPlaylist.
	 */
	static final int PLAYLIST_INDEX_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * Request codes for the three sound types; they double as the stored pendingPermissionRequest
	 * and map to RingtoneManager types in requestStoragePermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Managed dialog ids for showDialog, compared only with other dialog ids.
	 */
	static final int DIALOG_ID_SHOW_TRACK_INFO = 2;
	static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, recognised in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The sound request waiting on a permission step and the row it applies to; -1 means nothing
	 * is waiting. Both are set together and cleared together on cancel, denial or completion.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int toolbarColor;
	private int themeColor = -536870913;
	private int indicatorColor = -536870913;

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected, serviceStarted as soon as a bind is
	 * requested; onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private String statusText;

	private View trackInfoView;
	/**
	 * Texts shown in the info dialog: filled by the metadata callbacks or showTrackInfo, read by
	 * onPrepareDialog, and saved across recreation together with the scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and its running task; both are cleared when the fetch
	 * ends, is cancelled or fails.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * URI of the stream whose status fetch failed last; volatile so a write from a background
	 * thread is seen on the main thread. isDifferentFromLast compares against it.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Feature switches for the context menu; each gates both the menu entry and the matching
	 * handler branch.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Whether the playlist comes from the playlist manager; it decides saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private CacheCleanupTask cacheCleanupTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When set, refreshTrackList and onServiceConnected start track 0 and clear it; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Spinner requested while no refresh item existed; onCreateOptionsMenu honours it.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean retainingInstance;
	private int lastRotation = -1;

	/**
	 * On connect the service comes from the binder's reference and the seek bar is filled; a
	 * paused service starts the blinking time. A service with no or an empty playlist is given
	 * this one; for a matching playlist the activity adopts the service's instance and points the
	 * adapter at it, so both see one index and state. A pending auto-play starts track 0, and the
	 * indicators are drawn from preferences.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					ServiceBinder binder = (ServiceBinder)service;
					audioService = (AudioService)binder.serviceReference.get();
					serviceBound = true;

					updateSeekBar();
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}

					if (playlist != null && audioService != null) {
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);

						} else {
							if (playlist.matches(audioServicePlaylist)) {
								playlist = audioServicePlaylist;
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								PlaylistAdapter adapter =
										(PlaylistAdapter)recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(audioServicePlaylist);
								}
							}
						}

						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				// Only the bound flag drops; the service reference stays until onDestroy clears
				// it.
				@Override
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};

	/**
	 * Keeps a reference to the cache service and switches it to this screen's cache file as soon
	 * as it connects. Its methods are used directly while bound; intents to AudioCacheService are
	 * sent otherwise.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					ServiceBinder binder = (ServiceBinder)service;
					audioCacheService = (AudioCacheService)binder.serviceReference.get();
					cacheServiceBound = true;
					audioCacheService.switchCache("Audio260817_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheServiceBound = false;
					cacheService = null;
				}
			};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260817_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: if the grant is now present and a request is
	 * waiting, the storage step runs for it; without the grant the waiting request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
						pendingPermissionPosition != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
				}

			} else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Second permission step. With storage already writable, the sound is set at once and the pair
	 * cleared. Otherwise, when the system suggests a rationale, a confirm dialog explains it and
	 * OK requests the permission; without one the request is made directly. The answer arrives in
	 * onRequestPermissionsResult under the stored code.
	 */
	private void requestStoragePermission(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio260817.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionPosition = -1;
										break;

									default:
										pendingPermissionRequest = -1;
										pendingPermissionPosition = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
							}
						};

				showConfirmDialog(message, listener, cancelListener);

			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			switch (requestCode) {
				case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Callback for stream status results. It clears the running fetch, then on the main thread
	 * either posts the failure runnable, when the stream URI matches lastBadHtml, or builds the
	 * dialog texts and shows the info dialog. Artist, album and year are emptied so their sections
	 * hide.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// A stream whose status page could not be had (remembered in lastBadHtml) gets the failure
		// toast instead of the dialog.
		if (handler != null && !isDifferentFromLast(item.uri)) {
			handler.post(new Audio260817TrackInfoFailure(this));
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					// A null result or the shared empty() instance leaves only the item title and
					// an empty status section.
					if (metadata == null || metadata == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {
						String lineSeparator =
								System.getProperty("line.separator");
						String name = metadata.getSongTitle();
						if (name.length() > 0) {
							// Example: item title Radio and song Tune give Radio, a blank line,
							// then Tune.
							trackInfoTitle = item.title + lineSeparator +
									lineSeparator + metadata.getSongTitle();

						} else {
							trackInfoTitle = item.title;
						}

						String statusString;
						// Any non-zero status reads as online. The block then lists current and
						// unique listeners, peak, maximum and bitrate, one per line.
						if (metadata.status != 0) {
							statusString =
									getString(R.string.metadata_status_online);

						} else {
							statusString =
									getString(R.string.metadata_status_offline);
						}

						trackInfoShoutcast = statusString + lineSeparator +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					applyTrackInfo();
					showingTrackInfo = true;
					showDialog(DIALOG_ID_SHOW_TRACK_INFO);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	void applyTrackInfo() {
		// The fetch is over: a restart must not fetch again.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// The next info dialog starts at the top of its text.
		trackInfoScrollY = 0;
	}

	/**
	 * Negative positions are ignored; any other position plays the tapped row.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries only for a valid row. Track info needs a non-null item, which also names the
	 * header; the ringtone, notification, alarm and share entries follow their switches.
	 * onContextItemSelected decodes the group and item ids set here.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem =
					playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also depends on hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Background pass that aligns cache records with files and the player. For each playlist item
	 * the cache knows, a downloaded item is flagged not downloaded when its file can't be
	 * confirmed. With a bound audio service it also starts queued downloads when allowed, resets
	 * PLAYING or STREAMING records of other items to STOPPED, and marks the playing item
	 * STREAMING, PLAYING or PAUSED. The returned Boolean says whether any record changed.
	 */
	final class CacheCleanupTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] args) {
			boolean hasChanged = false;
			if (playlist != null && audioCacheService != null) {
				boolean isConnected = NetworkState.isAvailable();
				boolean isCacheEnabled = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlayingPlaylist =
							playlist.matches(audioService.getPlaylist());
					AudioItem audioItem;
					if (isPlayingPlaylist) {
						audioItem = audioService.getCurrentItem();

					} else {
						audioItem = AudioItem.empty();
					}

					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						// Cancellation is checked once per item, so a cancel stops the sweep
						// between items.
						if (isCancelled()) {
							break;
						}

						AudioItem item =
								playlist.getItem(i);

						if (item != null) {
							String audioFileUrl = item.uri;
							boolean isPlayingItem = item.matches(audioItem);
							if (audioCacheService.contains(audioFileUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(audioFileUrl);
								boolean isCached = cacheItem.downloaded;

								if (isCached) {
									boolean hasCacheFile = false;
									// The file is checked only while the network is available and
									// the URL is non-empty; otherwise hasCacheFile stays false and
									// the flag is cleared as for a missing file.
									if (isConnected &&
											audioCacheService != null &&
											audioFileUrl != null &&
											audioFileUrl.length() > 0) {
										String cacheFilePath =
												audioCacheService.getFilePath(audioFileUrl);
										File cacheFile = new File(cacheFilePath);
										hasCacheFile = cacheFile.exists();
									}

									if (!hasCacheFile) {
										hasChanged = true;
										audioCacheService.setItemFlag(audioFileUrl, false);
									}
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								if (isCacheEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											audioCacheService.downloadAudio(
													audioFileUrl, false, false);
										}
									}

								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
												cacheStatus == CacheItem.CacheStatus.STREAMING) {
									if (!isPlayingPlaylist || !isPlayingItem) {
										hasChanged = true;
										audioCacheService.setStatus(audioFileUrl,
												CacheItem.CacheStatus.STOPPED);
									}
								}
							}

							if (isPlayingPlaylist && isPlayingItem) {
								boolean isPlaying = audioService.isPlaying();
								if (isPlaying) {
									boolean isStreaming = audioService.isStreaming();
									hasChanged = true;
									if (isStreaming) {
										audioCacheService.setStatus(audioFileUrl,
												CacheItem.CacheStatus.STREAMING);

									} else {
										audioCacheService.setStatus(audioFileUrl,
												CacheItem.CacheStatus.PLAYING);
									}

								} else {
									boolean isPaused = audioService.isPaused();
									if (isPaused) {
										hasChanged = true;
										audioCacheService.setStatus(audioFileUrl,
												CacheItem.CacheStatus.PAUSED);
									}
								}
							}
						}
					}

				} else {
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item =
								playlist.getItem(i);

						if (item != null) {
							String audioFileUrl = item.uri;
							if (audioCacheService.contains(audioFileUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(audioFileUrl);
								boolean isCached = cacheItem.downloaded;

								if (isCached) {
									boolean hasCacheFile = false;
									if (isConnected &&
											audioCacheService != null &&
											audioFileUrl != null &&
											audioFileUrl.length() > 0) {
										String cacheFilePath =
												audioCacheService.getFilePath(audioFileUrl);
										File cacheFile = new File(cacheFilePath);
										hasCacheFile = cacheFile.exists();
									}

									if (!hasCacheFile) {
										hasChanged = true;
										audioCacheService.setItemFlag(audioFileUrl, false);
									}
								}
							}
						}
					}
				}

			} else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
			}

			return new Boolean(hasChanged);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only when a record changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean)result;
			if (!isCancelled() && hasChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns the two result broadcasts of the ringtone service into toasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set));
			} else if ("com.garsavio.rhomairama.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound));
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with the modes from preferences,
	 * sync it with the service and redraw; LOADED also saves it and updates the seek bar.
	 * NOT_LOADED falls back to expanding. EXPANDED, and an ERROR whose status is ERROR_EXPANDING,
	 * stop the spinner; SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so it compares the service's
				// playlist with the old local one: a service without a playlist, or with a
				// matching one, is handed the new playlist below.
				boolean shouldAttachToAudioService = false;
				if (audioService != null) {
					Playlist audioServicePlaylist =
							audioService.getPlaylist();
					if (audioServicePlaylist == null ||
							audioServicePlaylist.matches(playlist)) {
						shouldAttachToAudioService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist newPlaylist =
						Audio260817_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager with the modes and
					// selection just applied.
					savePlaylist();
					if (shouldAttachToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlaybackActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}

			} else if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldAttachToAudioService = false;
				if (audioService != null) {
					Playlist audioServicePlaylist =
							audioService.getPlaylist();
					if (audioServicePlaylist == null ||
							audioServicePlaylist.matches(playlist)) {
						shouldAttachToAudioService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist newPlaylist =
						Audio260817_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldAttachToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();

			} else if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garsavio.rhomairama.Audio260817.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS");
				if (statusString == null) {
					return;
				}
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant; a missing status has already returned early.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED resets
	 * or blinks the controls per state and redraws the rows; POSITION_CHANGED moves the bar and
	 * label; NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.garsavio.rhomairama.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.garsavio.rhomairama.extra.STATE");
				intent.getIntExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState status =
						AudioService.PlaybackState.valueOf(statusString);
				switch (status) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Paused:
						updatePlayButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}

						break;

					case Playing: {
						updateSeekBar();
						updatePlayButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}
				}

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.garsavio.rhomairama.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.garsavio.rhomairama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}

			} else if ("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newStatusText = intent.getStringExtra("com.garsavio.rhomairama.extra.NOW_PLAYING_TEXT");
				// Example: empty text becomes no_track. While the service is stopped, a non-empty
				// text becomes empty unless the current line is null or no_track, in which case
				// the new text is shown.
				if (newStatusText == null || newStatusText.length() == 0) {
					newStatusText = getString(R.string.no_track);

				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newStatusText = "";
						}
					}
				}

				setTrackTitle(newStatusText);

			} else if ("com.garsavio.rhomairama.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garsavio.rhomairama.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on the seek bar once a second while the service plays: it copies the position into the
	 * bar and label, with -1 shown as 0:00, and reschedules itself only while isPlaying holds, so
	 * pausing, stopping or onStop dropping the seek bar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					boolean isPlaying = false;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));

					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
