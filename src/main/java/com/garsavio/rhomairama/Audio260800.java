/*
 * Hosts an audio player screen: a RecyclerView playlist with play, pause, previous and next
 * buttons, shuffle and repeat toggles, a seek bar, and a per-track context menu for setting
 * sounds, sharing, track info and cache actions. The playlist is built at once from resource
 * arrays, or, when expandable, by Audio260800_PlaylistManager, which loads, expands and saves a
 * JSON file and answers with broadcasts. onStart binds AudioService and registers three receivers,
 * and onStop undoes both. Service and manager broadcasts then drive the list, seek bar, title and
 * indicators. Repeat and shuffle modes live in a named SharedPreferences file; list position and
 * playback state live in the activity's own preferences. Track info is fetched by background
 * metadata tasks behind a progress dialog, shown in a second dialog, and carried across recreation
 * through the instance-state bundle.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the transport buttons and indicators. It also
 * receives row taps and context-menu creation from PlaylistAdapter, which is given this instance
 * three times in refreshTrackList.
 */
public class Audio260800 extends AndromoActivity
  implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean initialLaunch = true;
  /**
   * Shared by every instance and used only by isParentReachable, which asks whether the "material"
   * parent can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Set true when a non-configuration instance is handed back during recreation, and set false
   * again in onPause.
   */
  private boolean retainingInstance;
  /**
   * When true, track 0 is started as soon as both a playlist and a bound service exist. onCreate
   * clears it. refreshTrackList and onServiceConnected each clear it after acting on it.
   */
  private boolean autoPlayPending;

  /////////////////////////////////////////////////////////////////////////////
  // Activity Result Request Codes
  /////////////////////////////////////////////////////////////////////////////

  private static final int REQUEST_WRITE = 1;
  /**
   * REQUEST_WRITE and the next two codes (1, 2, 3) stand for ringtone, notification and alarm
   * storage-permission requests. REQUEST_WRITE_SETTINGS is the code for the system write-settings
   * screen, so onActivityResult can tell that screen apart from the permission codes.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /////////////////////////////////////////////////////////////////////////////
  // Dialogs
  /////////////////////////////////////////////////////////////////////////////

  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Inflated again each time onCreateDialog builds the track info dialog. onPrepareDialog reads it
   * to fill the fields, and onSaveInstanceState reads it for the current scroll offset.
   */
  private View trackInfoView;

  /////////////////////////////////////////////////////////////////////////////
  // Track Info
  /////////////////////////////////////////////////////////////////////////////

  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog, written by fillTrackInfo and applied by onPrepareDialog,
   * where a null or empty value hides the heading, divider and text of that section. They are
   * saved in and restored from the instance-state bundle under matching keys.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
   * and cleared when the result is applied, the fetch fails or the progress dialog is cancelled.
   * It is saved as a parcelable so a recreated activity knows a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task. Cancelling the progress dialog cancels it, and so does onDestroy.
   */
  MetadataTask infoTask;
  /**
   * Compared against a stream's uri by isNewHtml, and kept across recreation under the
   * "LastBad7Html" key. Being volatile, a write from any thread is visible to the UI thread that
   * reads it.
   */
  volatile String lastBadHtml;
  /**
   * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
   * clears it. onSaveInstanceState reads the dialog's scroll only while this is set.
   */
  boolean showingTrackInfo;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item is kept. It follows playlistExpandable
   * on a fresh launch and is restored from the bundle otherwise.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resources describe a playlist that Audio260800_PlaylistManager must
   * expand. Only then does the activity load, save and refresh through the manager in onCreate,
   * onStop and onRestart.
   */
  private boolean playlistExpandable;

  /////////////////////////////////////////////////////////////////////////////
  // UI Controls
  /////////////////////////////////////////////////////////////////////////////

  private ImageButton playButton;
  /**
   * Looked up lazily. updatePlayPauseButtons keeps exactly one of the two visible.
   */
  private ImageButton pauseButton;

  /**
   * onCreate uses this without a null check, so the layout must contain R.id.recycler. Later
   * handlers also call getAdapter on it directly.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /////////////////////////////////////////////////////////////////////////////
  // Playlist
  /////////////////////////////////////////////////////////////////////////////

  private Playlist playlist;

  /////////////////////////////////////////////////////////////////////////////
  // Cache
  /////////////////////////////////////////////////////////////////////////////

  private AudioCacheStore cacheIndex;

  /////////////////////////////////////////////////////////////////////////////
  // Service variables
  /////////////////////////////////////////////////////////////////////////////

  private boolean serviceBound = false;
  private boolean bindRequested = false; // set when a bind is requested, so a second bind is not tried
  /**
   * Set by cacheConnection when the cache service connects. CacheSyncTask needs it. The download
   * and delete context actions fall back to explicit AudioCacheService intents while it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioService audioService;
  /**
   * Cancelled and dropped in onStop. CacheSyncTask reads the activity through its own activity
   * field, which must be set before execute.
   */
  private CacheSyncTask cacheSyncTask;

  /////////////////////////////////////////////////////////////////////////////
  // Other variables
  /////////////////////////////////////////////////////////////////////////////

  private int pendingRequestCode = -1;
  private int pendingRequestPosition = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * White with alpha 0xDF until applyToolbarColors replaces both. selectedColor tints the active
   * controls and normalColor tints the inactive indicators.
   */
  private int selectedColor = 0xDFFFFFFF;
  private int normalColor = 0xDFFFFFFF;
  private int toolbarColor;
  private boolean shareMenuEnabled = true;
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar.
   */
  private boolean shareMenuVisible = true;

  /**
   * Last text given to setTrackTitle, recorded even when the title view is missing. It is saved
   * and restored with the instance state. The Stopped handling compares it with the no_track
   * string.
   */
  private String statusText;

  /////////////////////////////////////////////////////////////////////////////
  // Appearance Preferences variables
  /////////////////////////////////////////////////////////////////////////////

  private boolean ringtoneMenuEnabled = true;
  /**
   * Gate both the context-menu entries and their handlers in onContextItemSelected.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;

  /////////////////////////////////////////////////////////////////////////////
  // UI update variables
  /////////////////////////////////////////////////////////////////////////////

  private boolean progressRequested;
  /**
   * Cached lookups. onStop and playTrack null some of them so the next use finds the view again
   * and, for the title, refills it.
   */
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Blink phase for the current-time label while playback is paused: false means the next tick
   * hides it.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on the UI thread. Dialog swaps requested from metadata callbacks are
   * posted through it.
   */
  private final Handler handler = new Handler();

  /**
   * Reads "REPEAT_MODE" from the shared mode file, defaulting to OFF. Because valueOf never
   * returns null, the playlist, service and OFF fallbacks are reached only when no preferences
   * object comes back. A stored name that matches no constant makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences;
    preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Mirrors loadRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL. The playlist,
   * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences;
    preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * OFF and ALL_TRACKS both end with the plain repeat icon and differ only in tint, normalColor
   * versus selectedColor. ONE_TRACK switches to the repeat-one icon. Nothing happens when the
   * layout has no repeat indicator.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition finds none
   * and returns NO_POSITION. With a playlist it also saves its playback state name and current
   * index. commit writes synchronously. Called from onPause and before a manual refresh.
   */
  private void savePlaylistPosition() {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }

      // List position and playback state go to the activity's own preferences, separate from the
      // file holding repeat and shuffle modes. refreshTrackList reads listIndex back.
      preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // A save is skipped while the manager is already saving, so two SAVE requests for the same
    // file are not queued.
    if (playlistExpandable) {
      if (!Audio260800_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds when connected or when a bind is still pending. bindRequested is reset as well, so
    // onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Each receiver field is nulled after unregistering, because onStart registers a receiver only
    // when its field is null.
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

    // Dropping the cached title and seek bar makes updateSeekBar fetch them again on return.
    // updateSeekBar refills the title only when titleView is null.
    titleView = null;
    seekBar = null;

    // Collapses the refresh spinner, since its PLAYLIST_EXPANDED or ERROR broadcast can no longer
    // reach the unregistered receiver.
    hideRefreshAction();
  }

  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Expands the refresh item's action view when the menu already exists. Otherwise it sets
   * progressRequested, so onCreateOptionsMenu shows the spinner once it builds the item.
   */
  private void showRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressRequested = false;
    } else {
      progressRequested = true;
    }
  }

  /**
   * Also clears progressRequested, so a spinner requested before the menu existed is not replayed
   * later.
   */
  void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressRequested = false;
  }

  /**
   * Non-null only when onCreateOptionsMenu ran with needRefreshAction set. Otherwise the refresh
   * item has been removed from the menu.
   */
  private MenuItem refreshMenuItem;

  /**
   * Creates the PlaylistAdapter the first time, or hands the current playlist to the existing one,
   * then scrolls to the saved "listIndex". A pending auto-play starts track 0 only when the
   * service is stopped, or paused on a different playlist; either way the pending flag is cleared.
   */
  void refreshTrackList() {
    SharedPreferences preferences;
    int listIndex;

    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260800));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        listIndex = preferences.getInt("listIndex", 0);

        if (layoutManager != null ) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Start the first track if playback was requested before the playlist was ready.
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
   * The SHUFFLE case keeps whatever drawable the button has and only changes its tint to
   * selectedColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The requested state is ANDed with isCurrentPlaylistPlaying. For example, playing=true while
   * the service holds another playlist still shows the play button and hides pause.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing &= isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the service is bound and its playlist matches this activity's playlist. It does not
   * check whether audio is actually running.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * A missing TelephonyManager counts as telephony. Only a phone type of PHONE_TYPE_NONE returns
   * false, which hides and refuses the ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Below API 23 (M), writing system settings needs no runtime grant, so the answer is always true
   * there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Records the pending request, then asks the user to open the system write-settings screen for
   * this package. The positive button launches it for REQUEST_WRITE_SETTINGS, and onActivityResult
   * continues with requestStoragePermission. Negative, back or outside touch clear the pending
   * request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingRequestPosition = position;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int clicked) {

        switch (clicked) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.garsavio.rhomairama"));
            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Storage permission step of setting a sound. Without the grant it either shows a rationale
   * dialog whose OK requests the permission, or requests it directly. Either way
   * onRequestPermissionsResult finishes the job with the same code. With the grant it sets the
   * sound at once and clears the pending request.
   */
  private void requestStoragePermission(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingRequestPosition = position;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // No write permission has been granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int clicked) {

            switch (clicked) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the pendingRequestCode field, not the parameter, so a reset by another
                // dialog in between would change the code sent.
                ActivityCompat.requestPermissions(Audio260800.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // Permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Codes map 1 to ringtone, 2 to notification and 3 to alarm, the same mapping
      // onRequestPermissionsResult uses. Any other code sets nothing.
      switch (requestCode) {
        case REQUEST_WRITE: {
          setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_WRITE + 1: {
          setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_WRITE + 2: {
          setItemAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingRequestCode = -1;
      pendingRequestPosition = -1;
    }
  }

  /**
   * Applies the mode to the service and the local playlist, repaints the indicator and stores the
   * name under "REPEAT_MODE". A toast appears only for a non-empty message; options-menu changes
   * pass null and stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    // Save the value for future use
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SHUFFLE reshuffles the local playlist. The service's playlist gets the new mode too, but is
   * reshuffled only when there is no local playlist or its order differs from the local one, so a
   * service playlist already in the local order is left alone. The mode is stored under
   * "PLAYLIST_MODE".
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // Save the value for future use
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Null or empty messages are ignored. The Toast is created once with empty text and its text
   * replaced on each call.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * One click listener serves both buttons, and the listener tells them apart by the which
   * argument. Cancelling by back or outside touch goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder;
    builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * Turns a RingtoneManager type into its display string. Any other type throws
   * IllegalArgumentException, so callers must pass one of the three.
   */
  private String getSoundTypeName(int type) {
    String name;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Refuses when external storage is not mounted, there is no playlist, or the position is not a
   * valid index, which covers a -1 pending position. Live streams and, on devices without
   * telephony, ringtones are refused with a toast. Otherwise SetRingtoneService is started with
   * the item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
   */
  private void setItemAsSound(int position, int type) {
    Playlist playlist;
    AudioItem item;

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      playlist = this.playlist;
      if (playlist != null) {
        item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Always looks the seek bar up again. It is enabled only while the service holds this playlist.
   * Once prepared, max becomes the duration in milliseconds and progress the current position,
   * with -1 shown as 0:00. While playing, progressUpdater is scheduled one second ahead. Otherwise
   * the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is refilled only after titleView was cleared, which onStop and playTrack do.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPositionMillis = audioService.getCurrentPosition();
          if (currentPositionMillis != -1) {
            seekBar.setProgress(currentPositionMillis);
            setCurrentTime(TimeFormat.format(currentPositionMillis));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int durationMillis = audioService.getDuration();
          if (durationMillis != -1) {
            setTotalTime(TimeFormat.format(durationMillis));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it holds this playlist. The current-time label
        // follows the drag whenever the service is bound. Programmatic progress changes are
        // ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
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

        // Play/pause is only synced on this branch, where the service holds this playlist.
        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Each run moves the bar and label to the service position and reposts itself after 1000 ms
   * while the service is playing. Ticks stop by themselves on pause or stop. A -1 position is
   * passed to the bar, which ProgressBar clamps to its minimum, and the label shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPositionMillis = audioService.getCurrentPosition();
          if (currentPositionMillis != -1) {
            seekBar.setProgress(currentPositionMillis);
            setCurrentTime(TimeFormat.format(currentPositionMillis));
          } else {
            seekBar.setProgress(currentPositionMillis);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Yields "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text as listening_to around the item's description. For example, title
   * "Song", artist "A", no album and year "1990" gives "Song (A, 1990)". The parenthesis is
   * skipped when artist, album and year are all empty. A web uri is appended after a space. An
   * item with no title falls back to its uri, or to "" when that is also empty.
   */
  private String describeItem(AudioItem item) {
    String phrase;

    StringBuilder builder;
    String title;
    String artist;
    String album;
    String year;
    boolean hasArtist;
    boolean hasAlbum;
    boolean hasYear;

    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {

        hasArtist = false;
        artist = item.artist;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        hasAlbum = false;
        album = item.album;
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        hasYear = false;
        year = item.year;
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        if (hasArtist || hasAlbum || hasYear) {
          builder = new StringBuilder();
          builder.append(title);
          builder.append(" (");
          if (hasArtist) {
            builder.append(artist);
            if (hasAlbum) {
              builder.append(", ");
              builder.append(album);
            }
            if (hasYear) {
              builder.append(", ");
              builder.append(year);
            }
          } else if (hasAlbum) {
            builder.append(album);
            if (hasYear) {
              builder.append(", ");
              builder.append(year);
            }
          } else if (hasYear) {
            builder.append(year);
          }
          builder.append(")");
          title = builder.toString();
        }
        if (item.hasWebUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        title = item.uri;
        if (title != null && title.length() > 0) {
          title = item.uri;
        } else {
          title = "";
        }
      }
      phrase = getString(R.string.listening_to, title);
    } else {
      phrase = getString(R.string.listening_to, "");
    }
    return phrase;
  }

  /**
   * -1 until onCreate resolves it through AppLabel.getDefaultTitleRes.
   */
  int defaultTitleRes = -1;

  /**
   * -1 means no swatch: selectedColor becomes the toolbar theme's text color, if that theme
   * attribute resolves. normalColor becomes the theme's secondary text color, or stays equal to
   * selectedColor without a theme. The transport buttons, title and times take selectedColor, and
   * the shuffle and repeat indicators take normalColor until their update methods retint them.
   */
  private void applyToolbarColors(int toolbarSwatchColor) {
    int theme;

    if (toolbarSwatchColor == -1) {
      theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      selectedColor = toolbarSwatchColor;
    }

    normalColor = selectedColor;
    theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), selectedColor);
    }

    ImageView imageView;

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

    TextView textView;

    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(selectedColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(selectedColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(selectedColor);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Names of the parent activity classes, taken from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The order matters: the toolbar and inflated controls must exist before the buttons are wired,
   * and the recycler must be set up before any playlist path calls refreshTrackList. Saved state
   * is restored before the playlist path is chosen, because the load age depends on whether track
   * info is being restored. Toolbar colors are applied last, from the theme.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio260800_activity_title);

    // NO_ID leaves the inflated root with the id from its own layout, which onToolbarSwatchReady
    // later finds as R.id.music_controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    /////////////////////////////////////////////////////////////////////////
    // User Interface Controls
    /////////////////////////////////////////////////////////////////////////

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    // All transport and indicator buttons route to onClick, which switches on the view id.
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means defaultTitleRes is not yet resolved; it is resolved once per instance.
    if (defaultTitleRes == -1) {
      defaultTitleRes = AppLabel.getDefaultTitleRes(this);
    }

    // True when a metadata fetch was pending or the info dialog was open at save time.
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys read here must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    autoPlayPending = false;

    // A load started by an earlier instance is still running, so no new one is started and its
    // broadcast will be caught by the receiver registered in onStart. Only a fresh launch
    // recomputes expandability. A running expansion brings the spinner back.
    if (Audio260800_PlaylistManager.isLoading(this)) {

      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio260800_track_types, R.array.Audio260800_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio260800_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    } else {

      // No load is running. Expandable playlists go through the manager; fixed ones are built here
      // from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio260800_track_types, R.array.Audio260800_track_files);
      if (playlistExpandable) {

        // The refresh button is shown while the playlist is being expanded.
        needRefreshAction = true;

        // Load without an age limit when track info is being restored.
        loadPlaylist((restoringTrackInfo || showingTrackInfo) ? 0L : 1000L * 60L * 60L * 24L);
      } else {
        // A fixed playlist needs no service and is shown at once. Its modes come from the stored
        // preferences.
        Playlist.Builder builder = new Playlist.Builder(this);

        // The same id is given to the playlist built in expandPlaylist.
        builder.playlistId = "Audio260800/playlist_742198_633959_260800";

        builder = builder.addTracks(
            this,
            R.array.Audio260800_track_files,
            R.array.Audio260800_track_titles,
            R.array.Audio260800_track_descriptions,
            R.array.Audio260800_track_types
        );
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshTrackList();
      }
    }

    // Volume up/down buttons affect the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }

  /**
   * Asks the manager service to load "Audio260800_playlist.json" no older than the given age. The
   * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
   * the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent;

    String filename = "Audio260800_playlist.json";

    intent = new Intent("com.garsavio.rhomairama.Audio260800.PlaylistManager.action.LOAD", null, this, Audio260800_PlaylistManager.class);
    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist is passed through the manager's static slot, so setCurrentPlaylist must run
   * before the SAVE intent is started. The PLAYLIST_SAVED broadcast is received but changes
   * nothing.
   */
  private void savePlaylist() {
    Intent intent;

    String filename = "Audio260800_playlist.json";

    intent = new Intent("com.garsavio.rhomairama.Audio260800.PlaylistManager.action.SAVE", null, this, Audio260800_PlaylistManager.class);
    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", filename);
    Audio260800_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Places an empty playlist with this activity's id, modes and owner in the manager's static slot
   * as the template, then starts EXPAND with the four resource-array ids and the file to save to
   * afterwards. The application context is used for the intent. The spinner shows until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent intent;
    Playlist.Builder builder;

    intent = new Intent("com.garsavio.rhomairama.Audio260800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260800_PlaylistManager.class);
    builder = new Playlist.Builder(this);

    builder.playlistId = "Audio260800/playlist_742198_633959_260800";

    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio260800_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260800_track_files);
    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260800_track_titles);
    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260800_track_descriptions);
    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260800_track_types);
    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260800_playlist.json");

    intent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * The share item is shown as an action with its icon, or removed when shareMenuVisible is false.
   * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
   * is replayed on it. Without refresh, refreshMenuItem is nulled so showRefreshItem defers again.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem item;
    if (shareMenuVisible) {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRequested) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Each entry's group id selects the action in onContextItemSelected and its item id carries the
   * row position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid positions get no
   * entries. A null item gets the generic header and no info entry.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    AudioItem item;
    if (playlist != null && playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled) {
        if (hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }


  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;

    // Fills each section from the trackInfo fields; an empty field hides that section's heading,
    // divider and text.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Restore the scroll position once the text has been laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Starts the fetch for pendingItem. A stream whose uri is not the remembered bad one gets a
      // network status fetch, and the remembered one gets plain info at once. Assets are opened
      // through the asset manager and other items are read by uri. The listeners then call back
      // into this activity.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio260800StreamStatusListener(this, item));
            infoTask = fetchTask;
            fetchTask.execute(item.uri);
          } else {
            handler.post(new Audio260800PlainTrackInfo(this, item));
          }
        } else {
          pendingItem = item;
          TrackInfoCallback listener = new Audio260800TagsListener(this, item);

          // Assets are read through a file descriptor; other items by location.
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            infoTask = assetTask;
            try {
              String filename = item.uri;
              String audioDir = playlist != null ? playlist.folder : null;
              // A non-empty folder is prefixed: folder "audio" and uri "a.mp3" give "audio/a.mp3".
              // A null or empty folder leaves "a.mp3".
              String path = audioDir != null && !"".equals(audioDir) ? audioDir + "/" + filename : filename;
              assetTask.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // When the asset cannot be opened, the fetch state is cleared and the item's own
              // info is shown instead.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio260800PlainTrackInfo(this, item));
              }
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(listener);
            infoTask = fileTask;
            fileTask.execute(item.uri);
          }
        }
      } else {
        // With nothing to fetch, the progress dialog is removed through a post, so removal happens
        // after this prepare call has returned.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    android.support.v7.app.AlertDialog.Builder builder;
    ProgressDialog progressDialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder.setView(trackInfoView);
        // OK and cancel both clear showingTrackInfo, so a later save does not try to restore the
        // dialog's scroll.
        builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Acts only while a task is running. It cancels the task, forgets the item and removes
            // the managed dialog so it is not restored later.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is reread on each start, so a preference change takes effect on return.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the playback service.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.garsavio.rhomairama.audio.action.START", null, this, AudioService.class);
      // PLAYER_TYPE is always sent as 0 here.
      intent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Create receiver for audio service.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.broadcast.STATE_CHANGED");
      filter.addAction("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garsavio.rhomairama.broadcast.POSITION_CHANGED");
      filter.addAction("com.garsavio.rhomairama.broadcast.TRACK_CHANGED");
      filter.addAction("com.garsavio.rhomairama.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Create receiver for set ringtone service.
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garsavio.rhomairama.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Create receiver for playlist manager service.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs before the service may have connected. With no service the bar is simply disabled, and
    // onServiceConnected calls it again.
    updateSeekBar();
  }

  /**
   * False for a null string and for the uri last remembered as bad; any other string counts as
   * new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * True only when the cache service is bound and the file it maps the url to exists on disk.
   */
  private boolean isCachedFilePresent(String url) {
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getFilePath(url)).exists();
  }

  /**
   * The empty metadata is detected by reference to ShoutcastMetadata.empty(). Real metadata adds
   * the song title under the item title after two line breaks, plus a five-line status block:
   * online or offline, listeners, peak, max and bitrate. Artist, album and year are always
   * cleared, and the description comes from the item.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from the metadata listeners when a fetch ends. The fetch state is cleared first. A uri
   * matching lastBadHtml, or a null uri, gets the failure runnable; otherwise the progress dialog
   * is swapped for the filled info dialog on the UI thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    infoTask = null;
    pendingItem = null;

    // A stream whose status page could not be had (remembered in lastBadHtml) gets the failure
    // toast instead of the dialog.
    if (handler != null && !isNewHtml(item.uri)) {
      handler.post(new Audio260800TrackInfoFailure(this));
    } else if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, metadata);
          applyTrackInfo();
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  void applyTrackInfo() {
    // The fetch is over: a restart must not fetch again.
    infoTask = null;
    pendingItem = null;
    // A fresh dialog starts at the top.
    trackInfoScrollY = 0;
  }

  // Hands the given playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new playlist nothing is handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        // When the service's playlist is not the activity's current one, the new playlist is taken
        // only if it matches the service's. In that case the playing position is carried over: the
        // service's index is kept when its item is the current item, otherwise the current item is
        // found in the new list by item, then by uri. An unfound item leaves the new list's index
        // as it was.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            // An unrelated playlist in the service is left in place, including its playback.
            return;
          }
          int itemIndex = servicePlaylist.getCurrentIndex();
          if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
            AudioItem mediaItem = audioService.getCurrentItem();
            if (mediaItem != null) {
              itemIndex = newPlaylist.indexOf(mediaItem);
              if (itemIndex == -1) {
                itemIndex = newPlaylist.indexOfUri(mediaItem.uri);
              }
            } else {
              itemIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(itemIndex)) {
            newPlaylist.setCurrentIndex(itemIndex);
          }
        }
        // The new playlist takes the service's playback state, so the list shows the right state
        // for the carried-over track.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE + 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE + 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestPosition = -1;
  }

  /**
   * Prev and next act through the service only while it holds this playlist. Otherwise they just
   * move the local cursor and redraw the list. Shuffle toggles between the two stored modes, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The activity's playlist replaces the service's on every press of play. Playback starts
          // at its current index, or 0 without a playlist or current track. PLAYER_TYPE is always
          // sent as 0, as in onStart.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio260800.this, audioService.getClass());
          playIntent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
          playIntent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio260800.this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio260800.this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio260800.this, audioService.getClass());
          startService(previousIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            // Assumes the recycler exists, which onCreate ensures.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AddTrigger.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }
      }
    }
  }

  @Override
  public void onTrackSelected(int position) {
    // Negative positions, such as NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Moves the local cursor, then starts the row through the service with a fresh start position
   * and no resume. The item is taken from the adapter, so nothing plays before refreshTrackList
   * has set one up. Clearing titleView makes the next updateSeekBar refill the title. After a
   * disconnect the stale service reference is still set, so the play intent is also used to bind
   * again.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter;
    AudioItem selectedItem;
    Intent intent;

    selectedItem = null;
    adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      selectedItem = adapter.getItem(position);
    }
    if (selectedItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(this.playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        intent = new Intent(audioService.getPlayAction(), null, Audio260800.this, audioService.getClass());
        intent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", position);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Each is null while unregistered; onStart creates and registers it, onStop unregisters and
   * nulls it.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service holds this playlist. State changes update the
   * buttons, seek bar, title and paused blink, then redraw the list. Position changes move the
   * bar. Now-playing text replaces the title. Errors show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      AudioService.PlaybackState state;
      String stateName;
      String action;
      String description;

      action = intent.getAction();
      if (isCurrentPlaylistPlaying()) {
        if ("com.garsavio.rhomairama.broadcast.STATE_CHANGED".equals(action)) {
          stateName = intent.getStringExtra("com.garsavio.rhomairama.extra.STATE");
          intent.getIntExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
          state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // Pausing starts the current-time blink; the playing, preparing and stopped states
            // stop it.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              // After stopping the blink the label is forced visible, since the last tick may have
              // left it hidden.
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Preparing:
              if (audioService != null) {
                description = audioService.getNowPlayingText();
                setTrackTitle(description);
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // On stop the title is blanked, unless it already reads no_track.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                description = "";
                setTrackTitle(description);
              }
              break;
            default:
              break;
          }

          RecyclerView.Adapter adapter;
          adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.garsavio.rhomairama.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int progress = intent.getIntExtra("com.garsavio.rhomairama.extra.SEEK_POSITION", 0);
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormat.format(progress));
          }
        } else if ("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          description = intent.getStringExtra("com.garsavio.rhomairama.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. Non-empty text is blanked while the service is stopped,
          // unless the title already reads no_track.
          if (description == null || description.length() == 0) {
            description = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                description = "";
              }
            }
          }
          setTrackTitle(description);
        } else if ("com.garsavio.rhomairama.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.garsavio.rhomairama.broadcast.ERROR".equals(action)) {
          description = intent.getStringExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE");
          if (description != null) {
            setTrackTitle(description);
          }
        }
      }
    }
  }

  /**
   * Reports the outcome of SetRingtoneService as a toast; other actions are ignored.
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
   * LOADED and EXPANDED both adopt the manager's static playlist, reapply the stored modes, sync
   * it to the service, redraw and repaint the indicators. LOADED also saves and may start the
   * paused blink. EXPANDED hides the spinner. NOT_LOADED falls back to expansion, and an ERROR
   * with ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      PlaylistStatus status;
      Playlist newPlaylist;
      boolean updateService;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      String action;

      action = intent.getAction();
      if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        updateService = true;
        // Decided before the local playlist is replaced: the service is updated when bound and
        // either without a playlist or holding one matching the old local playlist.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = false;
        }
        repeatMode = loadRepeatMode();
        shuffleMode = loadShuffleMode();
        newPlaylist = Audio260800_PlaylistManager.getCurrentPlaylist();
        // A null playlist from the manager leaves everything as it was.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      } else if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        updateService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = false;
        }
        repeatMode = loadRepeatMode();
        shuffleMode = loadShuffleMode();
        newPlaylist = Audio260800_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshAction();
      } else if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.garsavio.rhomairama.Audio260800.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // Adopt the service's playlist if it is a version of this one;
        // otherwise hand this activity's playlist to the service.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }

        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible. The first tick hides it,
   * because blinkOn starts false.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
  });

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;
      audioCacheService.switchCache("Audio260800_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag and cacheIndex are cleared. audioCacheService keeps its reference.
      cacheBound = false;
      cacheIndex = null;
    }
  };

  /**
   * Reconciles cache entries with the playlist off the UI thread and returns whether anything
   * changed. A downloaded entry whose file is missing, or any downloaded entry while the network
   * is unavailable, loses its flag. With a bound player, queued entries start downloading when
   * downloads are allowed, stale PLAYING or STREAMING marks become STOPPED, and the current item
   * is marked STREAMING, PLAYING or PAUSED.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio260800 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      AudioItem playingItem;
      int i;
      int count;
      AudioItem playlistItem;
      String url;
      CacheItem cacheItem;
      CacheItem.CacheStatus status;
      boolean playlistPlaying;
      boolean isCurrent;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheReadable = NetworkState.isAvailable();
        boolean cacheWritable = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          if (playlistPlaying) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }
          count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each item, so cancelling in onStop stops it between
          // items.
          for (i = 0; i < count && !isCancelled(); i++) {
            playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              url = playlistItem.uri;
              isCurrent = playlistItem.matches(playingItem);
              if (activity.audioCacheService.contains(url)) {
                cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded && !(cacheReadable && activity.isCachedFilePresent(url))) {
                  // Delete the entry for a file that is no longer available.
                  activity.audioCacheService.setItemFlag(url, false);
                  changed = true;
                }
                status = cacheItem.status;
                if (cacheWritable && status == CacheItem.CacheStatus.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadAudio(playlistItem.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                    && (!playlistPlaying || !isCurrent)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The current item's status is written on every run while it plays or is paused, so
              // changed is then always true and the list is redrawn.
              if (playlistPlaying && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the player only the missing-file check runs.
          count = activity.playlist.size();
          changed = false;
          for (i = 0; i < count && !isCancelled(); i++) {
            playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              url = playlistItem.uri;
              if (activity.audioCacheService.contains(url)
                  && activity.audioCacheService.getItem(url).downloaded
                  && !(cacheReadable && activity.isCachedFilePresent(url))) {
                // Delete the entry for a file that is no longer available.
                activity.audioCacheService.setItemFlag(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Saves the list position on every pause, so refreshTrackList can return to the same row.
    super.onPause();
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int index;
    AudioItem playlistItem;
    boolean updateItemView;
    Intent intent;

    handled = true;
    index = item.getItemId();
    // An item id of -1 carries no row and goes to the superclass.
    if (index != -1) {
      switch (item.getGroupId()) {
        case 1: // ringtone
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE, index);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE, index);
            }
          }
          break;
        case 2: // notification
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE + 1, index);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE + 1, index);
            }
          }
          break;
        case 3: // alarm
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE + 2, index);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE + 2, index);
            }
          }
          break;
        case 4: // share
          if (shareMenuEnabled) {
            intent = null;
            if (playlist != null) {
              playlistItem = playlist.getItem(index);
              if (playlistItem != null) {
                String shareItem = describeItem(playlistItem);
                // An empty description is replaced by listening_to with the app label.
                if (shareItem.length() == 0) {
                  shareItem = getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareItem);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6: // track info
          if (playlist != null) {
            playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
              playlistItem.type.isLiveStream();
              pendingItem = playlistItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case 11: // start download
          if (playlist != null) {
            playlistItem = playlist.getItem(index);
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadAudio(playlistItem.uri, false, true);
              } else {
                intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", playlistItem.uri);
                intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12: // queue download
          if (playlist != null) {
            playlistItem = playlist.getItem(index);
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadAudio(playlistItem.uri, false, false);
              } else {
                intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", playlistItem.uri);
                intent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13: // play file
          if (playlist != null && audioCacheService != null) {
            playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
              audioCacheService.cancelDownload(playlistItem.uri);
            }
          }
          break;
        case 14: // play stream
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // play download
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // pause
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17: // stop
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18: // close
          if (audioService != null && playlist != null) {
            updateItemView = false;
            // Resetting the track the service is playing also seeks it to 0. Any other row only
            // has its stored cache value reset, and only when the cache service is bound.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemValue(playlist.getCacheKey(index), 0);
              }
              updateItemView = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setItemValue(playlist.getCacheKey(index), 0);
                updateItemView = true;
              }
            }
            if (updateItemView) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // delete download
          if (playlist != null) {
            playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedAudio(playlistItem.uri);
              } else {
                intent = new Intent("com.garsavio.rhomairama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", playlistItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent = null;

    boolean handled = false;
    switch (item.getItemId()) {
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
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.share: {
        String description = "";
        String message;

        // Sharing prefers the service's now-playing text when a track is prepared, then the
        // current playlist item. listening_to with AppLabel.getLabel is the last resort.
        if (audioService != null && audioService.isPrepared()) {
          message = audioService.getNowPlayingText();
          if (message != null && message.length() > 0) {
            if (!message.equals(getString(R.string.no_track))) {
              description = getString(R.string.listening_to, message);
            }
          }

          AudioItem mediaItem = audioService.getCurrentItem();
          if (mediaItem != null) {
            if (mediaItem.hasWebUri()) {
              if (description.length() > 0) {
                description += " ";
              }
              description += mediaItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrentItem());
        }

        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);

        handled = true;
        break;
      }
      case R.id.refresh: {
        savePlaylistPosition();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    SubMenu subMenu;
    MenuItem menuItem;
    int menuId;

    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        menuId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(menuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          default:
            menuId = R.id.repeat_mode_off;
            break;
        }
        menuItem = subMenu.findItem(menuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio260800_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000L * 60L * 60L * 24L);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    View view;

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      view = trackInfoView.findViewById(R.id.scrollview);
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

    outState.putBoolean("StartProgressWhenActionReady", progressRequested);

    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio260800_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
          requestStoragePermission(pendingRequestCode, pendingRequestPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Unbinding and unregistering were already done in onStop; here only the fetch is cancelled
    // and the item and service references are dropped.
    super.onDestroy();

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;

    audioService = null;
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int defaultColor) {
    if (swatch != -1) {
      toolbarColor = swatch;

      LinearLayout musicControls;
      musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(defaultColor);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
}
