/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback by sending intents to a bound AudioService. The playlist is built at once from resource
 * arrays, or, when Playlist.isExpandable says so, Audio260790_PlaylistManager loads or expands it
 * and hands it back through its static current playlist and a broadcast to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes both, so audioService, playlist and the view fields are shared by lifecycle methods,
 * receivers and menu handlers. Track details are fetched in onPrepareDialog, and setting a track
 * as a sound first passes settings and storage permission steps.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio260790 extends AndromoActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultIsDetailActivity = true;

	// Constants for context menus on tracks
	private static final int MENU_RINGTONE = 1;
	/**
	 * Values 1 to 3 serve both as context-menu group ids and as request codes for the storage
	 * permission request, so onRequestPermissionsResult can switch on them to know which sound
	 * type was asked for.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;

	/**
	 * Group id of the track info context item; choosing it stores the item in pendingTrackInfoItem
	 * and opens the progress dialog that starts the lookup.
	 */
	private static final int MENU_MISC = 6;
    /**
     * Group ids from here up are handled by onContextItemSelected, which reads the track position
     * from the item id and the operation from the group id.
     */
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_NOPLAY = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_TRACK_NOCACHE = 15;
    private static final int MENU_PLAY_SELECTED = 16;
	private static final int MENU_STOP_SELECTED = 17;
    private static final int MENU_RESET_SELECTED = 18;
	private static final int MENU_DELETE_SELECTED = 19;

	// Dialog IDs
	static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
     * each one and onPrepareDialog fills or starts work for it every time it is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Our instance of Parent Checker
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Colors for active and inactive player controls
     */
    private int activeColor = -536870913;
    /**
     * inactiveColor starts equal to activeColor; applyThemeColors replaces both from the toolbar
     * theme or a swatch, and the shuffle and repeat icons use inactiveColor while their mode is
     * off.
     */
    private int inactiveColor = -536870913;
    /**
     * Resource id of the app label, used as share text when nothing better is found; resolved once
     * in onCreate.
     */
    int defaultTitleRes = -1;

    /**
     * Which context menu items and share action are shown
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

	// Track info
    private String statusText;
    /**
     * The trackInfo fields are filled by setTrackInfo (or by the lookup callbacks), saved in
     * onSaveInstanceState and read by onPrepareDialog to fill the track info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, saved while it is showing and reapplied
     * after the description is set; applyTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a track info lookup is wanted or running; it is saved as "GettingTrackInfo"
     * so onCreate can tell a lookup was in progress, and cleared when a result or failure arrives
     * or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream address compared against by isNewBadHtml; saved under "LastBad7Html" and restored in
     * onCreate. Declared volatile because lookup callbacks may read it off the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;

	// Audio service components and broadcast receivers
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each receiver is registered in onStart only while its field is null, and onStop unregisters
	 * it and sets the field back to null so the next onStart registers a new one.
	 */
	private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;

    /**
     * Set by playerConnection when the service connects; null before that and after onDestroy,
     * which is why every use is guarded.
     */
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives, bindRequested when bindService is called;
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only by cacheConnection when a cache service connects; download, delete, reset and sync
     * code checks it for null and otherwise falls back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService cacheService;
    /**
     * Background pass that aligns cache states with files and player; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
	private AudioCacheStore cacheSession;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Created with the looper of the thread that constructs the activity, and used to post dialog
     * changes and toasts so they run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Toast for displaying brief messages
     */
    private Toast toast = null;

	// Playlist
    private Playlist playlist;
    /**
     * True when the track arrays need expansion by the playlist manager; restored from saved
     * state, and controls whether onStop saves the playlist and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList and the service connection start track 0; onCreate resets it to
     * false.
     */
    private boolean needsListRefresh;

	// Most recently selected file for ringtone
    int pendingType = -1;
    /**
     * pendingType and pendingTrackIndex carry a ringtone, notification or alarm choice across the
     * permission dialogs and the settings screen; -1 in either means nothing is pending.
     */
    int pendingTrackIndex = -1;

	// Layout components
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private int toolbarColor;
    private int lastRotation = -1;

    // References to the title and time widgets so they can be updated from music service notifications
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Refresh menu item, kept only when needRefreshAction is set, so showRefreshAction and
     * hideRefreshAction can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress should be shown on the refresh item once it exists;
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Builds the controls and list, restores saved track info and flags, then obtains a playlist:
     * from the manager when it is expandable and idle, directly from resource arrays when not, or
     * not at all while the manager is already loading, in which case a later broadcast supplies
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Do super class processing, which includes setting the layout and action bar
        super.onCreate(savedInstanceState);

        // Music controls...
        setToolbarTitle(R.string.Audio260790_activity_title);
        // With NO_ID the inflated view keeps the id from its own layout instead of taking the
        // stub's id; a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View subView = stub.inflate();
            if (subView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Resolve buttons, set listeners
        if (playButton == null) {
            // Buttons are looked up only if the fields are still empty, so references already held
            // are reused.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Reference layout components
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label resource is not resolved yet, so it is looked up once per instance.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppLabel.getDefaultTitleRes(this);
        }
        boolean hasTrackInfo = false;

        // Restores what onSaveInstanceState wrote; on a fresh start every field keeps its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open track info dialog both count as track info, which
            // later makes the playlist load skip any saved copy.
            hasTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight back into the title view so the controls show
            // the last now-playing text before the service reports.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared so a recreated activity does not start track 0 on its own.
        needsListRefresh = false;

        // The manager is asked to load only when it is not already busy; otherwise its pending
        // broadcast will deliver the playlist.
        if (!Audio260790_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                                   R.array.Audio260790_track_types,
                                                                   R.array.Audio260790_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is used unless track info is being shown
                boolean ignoreCache = (showingTrackInfo || hasTrackInfo);
                // Example: with the dialog open the manager is sent a maximum age of 0 ms,
                // otherwise 86,400,000 ms, one day.
                loadPlaylist(ignoreCache ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built here from the files, titles, descriptions and
                // types arrays, with shuffle and repeat modes taken from the shared preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio260790/playlist_742198_633959_260790";
                builder = builder.addTracks(this,
                                    R.array.Audio260790_track_files,
                                    R.array.Audio260790_track_titles,
                                    R.array.Audio260790_track_descriptions,
                                    R.array.Audio260790_track_types);
                // ownerClassName and playlistId are set so the service's playlist can be matched
                // against this one later.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Show contents of playlist
                refreshTrackList();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start; after
            // recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                                       R.array.Audio260790_track_types,
                                                                       R.array.Audio260790_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshAction defers the progress indicator through startProgressPending because
            // the options menu usually does not exist yet at this point.
            if (Audio260790_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume control to affect music playback only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad layout
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored in lastRotation for later comparison.
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // Background, text and glyph colors
        applyThemeColors(-1);
    }

    /**
     * Saves information about current state of player and what screen the playlist is scrolled to, in preferences
     */
    private void savePlaybackState() {
        // Stores the index of the first fully visible row, which refreshTrackList scrolls back to,
        // plus the player state and current track of the playlist, in this activity's private
        // preferences.
        int currentTrack = -1;
        if (layoutManager != null) {
            // Get index of what's at the top of the list (or top-most full item)
            currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example when one row is taller than the list; that case is stored as 0.
            if (currentTrack == -1) {
                currentTrack = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrack);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller goes
                    // on to expand or pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Loads a playlist that has been expanded and saved
     *
     * @param maxAgeMillis Maximum age of a saved playlist that may be used
     */
	private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver expands the playlist in the second case.
        Intent msgIntent = new Intent("com.garsavio.rhomairama.Audio260790.PlaylistManager.action.LOAD", null, this, Audio260790_PlaylistManager.class);
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260790_playlist.json");
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters the receivers.
     */
	@Override
	protected void onStop() {
		// Saves an expanded playlist, cancels the cache sync, unbinds the player and unregisters
		// all three receivers, reversing what onStart set up.
		super.onStop();
        // Have we got a playlist?
        if (playlistExpandable && !Audio260790_PlaylistManager.isSaving(this)) {
            // Skipped while a save is already running, and for playlists built from resources,
            // which onCreate rebuilds each time.
            savePlaylistFile();
        }
        // Stop caching check task, if running
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the task; its loops also stop early when isCancelled becomes
            // true.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from service
        if (serviceBound || bindRequested) {
            // A binding still pending is unbound too. The flags are reset so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister receivers
        if (serviceReceiver != null) {
            // Unregistering pairs with the registrations in onStart; the fields are nulled so a
            // later onStart registers fresh receivers.
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Release references to layout items
        titleView = null;
        // titleView and seekBar are looked up again by setTrackTitleText and updateSeekBarState
        // after a restart.
        seekBar = null;
        // Collapses the refresh progress and clears startProgressPending, since the menu item may
        // be rebuilt.
        hideRefreshAction();
    }

    /**
     * Asks the playlist manager to save the current playlist to file.
     */
	private void savePlaylistFile() {
        // The playlist is handed over through the manager's static setter rather than the intent;
        // the PLAYLIST_SAVED answer needs no handling.
        Intent msgIntent = new Intent("com.garsavio.rhomairama.Audio260790.PlaylistManager.action.SAVE", null, this, Audio260790_PlaylistManager.class);
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260790_playlist.json");
        // Must be set before startService so the manager finds this playlist when it handles the
        // save.
        Audio260790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Called when the activity is finally finished.
     * Stops getting track info and releases the service reference
     */
    @Override
    protected void onDestroy() {
        // Ends any track info lookup and drops the service reference, which playerConnection had
        // set.
        super.onDestroy();

        // Stop getting track info, if running
        if (trackInfoTask != null) {
            // A cancelled lookup no longer reaches its listener with a result through this
            // activity's task field.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Release reference to service
        audioService = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether this activity is the top level or a branch
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether this activity can access its parent activity
     */
    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this activity shares it.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Whether this activity has a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/** Called whenever a custom non-configuration instance needs to be created
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, dialog scroll position and playlist flags.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the lookup item, dialog state, all track info strings and the refresh flags that
        // onCreate reads back.
        super.onSaveInstanceState(outState);
        // Written only during a lookup, so onCreate's null check on this key tells whether one was
        // running.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise the key is missing
        // and onCreate reads the default 0.
        if (showingTrackInfo) {
            // Save track info card scroll position
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Save per-track resources (used by track info dialog)
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a progress indicator requested before the menu existed is still shown after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called after {@link #onCreate} &mdash; or after {@link #onRestart} when
     * the activity had been stopped, but is now again being displayed to the
     * user.  It will be followed by {@link #onResume}.
     *
     * @see #onCreate
     * @see #onStop
     * @see #onResume
     */
    @Override
    protected void onStart() {
        // Binds the player service once and registers the receivers, then updates the seek bar; on
        // the first start audioService is still null, so the bar is disabled until the connection
        // callback calls updateSeekBarState again.
        super.onStart();

        // Read again on each start so preference changes made elsewhere are picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.garsavio.rhomairama.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection then stores the
            // service reference and restores the playlist on it.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // Every one of these broadcasts is dropped by AudioServiceReceiver unless the service
            // holds a playlist matching this one.
            IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.broadcast.STATE_CHANGED");
            filter.addAction("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garsavio.rhomairama.broadcast.POSITION_CHANGED");
            filter.addAction("com.garsavio.rhomairama.broadcast.TRACK_CHANGED");
            filter.addAction("com.garsavio.rhomairama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (null != serviceReceiver) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, reported back to the user as toasts by
            // SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garsavio.rhomairama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Load, save, expand and error results of the playlist manager, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update seek bar to current state
        updateSeekBarState();
    }

    /**
     * Called after the activity has been stopped and restarted
     */
    @Override
    protected void onRestart() {
        // For expandable playlists, a status of EXPANDED triggers a fresh expansion and SAVED a
        // reload of a copy up to a day old; any other status leaves the playlist as it is.
        super.onRestart();
        // Reload or re-expand the playlist
        if (playlistExpandable) {
            AdManager.refresh();
            // The ad banner is refreshed first, then the manager's status decides the path.
            PlaylistStatus status = Audio260790_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Creates the track info dialog and the "getting track info" progress dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a managed dialog once per id; later showDialog calls reuse it until removeDialog
        // drops it, and onPrepareDialog fills it each time.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent, and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from keeping a scroll offset
                        // and stops a restored activity treating the dialog as open.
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
                // Indeterminate because the lookups report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and clears the pending item;
                        // removeDialog discards this dialog so the next lookup gets a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Called so we can populate the dialog
     *
     * @param id Dialog ID
     * @param dialog Dialog to populate
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The track info case copies the saved strings into the dialog; the progress case starts
        // the lookup, so each showDialog of the progress dialog begins a new fetch.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        View underline;
        boolean show;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Does nothing unless the dialog is meant to be open and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, an underline and a text view that are
                    // hidden together when the value is null or empty and shown together
                    // otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    show = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (!show) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    show = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (!show) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // setTrackInfo sets artist, album and year to empty strings, so after a stream
                    // or plain lookup these three sections stay hidden.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    show = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (!show) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Non-empty only when setTrackInfo received server metadata; it then holds the
                    // online status, listener counts and bitrate.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    show = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (!show) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The saved scroll offset is reapplied only when a description is shown, since
                    // this is the part that makes the content scroll.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    show = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (!show) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be limited to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // With no pending item there is nothing to look up, and the dialog is removed in
                // the else branch below.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    // Streams are queried online, unless the same page gave no metadata last time
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // On a bad status page the URL is remembered, so the next request
                            // for it goes straight to an empty dialog.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio260790StreamStatusListener(this, item));
                            // Stored so cancelling the progress dialog or destroying the activity
                            // can stop the fetch.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Reached when the stream address is null or equals lastBadHtml; only
                            // the item's own title and description are shown, without an online
                            // lookup.
                            handler.post(new Audio260790PlainTrackInfo(this, item));
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        // Asset and file lookups both report tags to the same listener for this
                        // item.
                        TrackInfoCallback responseHandler = new Audio260790TagsListener(this, item);

                        // Assets are opened through the asset manager, files are read by path.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(responseHandler);
                            trackInfoTask = task;
                            try {
                                // Example: with playlist folder "music" and uri "a.mp3" the asset
                                // path becomes "music/a.mp3"; a null or empty folder leaves the
                                // uri unchanged.
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the progress dialog gives way to a failure toast on the next
                                // loop pass.
                                e.printStackTrace();
                                // Clearing the task and item before posting the failure means a
                                // later cancel or restart finds no lookup running.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Post a runnable on the UI thread safely
                                final Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Audio260790TrackInfoFailure(this));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(responseHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // Post a runnable on the UI thread safely
                    final Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Called when menu clicked to initialize contents.
     * Save a reference to Refresh action, and flag so we can show progress on it once it exists.
     * Remove share item if the share action is disabled
     * 
     * @param menu The options menu in which you place your items.
     *
     * @return true for the menu to be displayed. If you return false it
     * will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets up the share and refresh items; the refresh item is kept only for expandable
        // playlists, and a progress request made before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown in the toolbar with the share icon.
        if (showShareAction) {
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

        // A reference to the refresh item is kept so showRefreshAction and hideRefreshAction can
        // work on it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {   // Implied playlistExpandable
                showRefreshAction();
            }
        } else {
            // Nulling the reference makes later showRefreshAction calls set startProgressPending
            // instead.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle options menu selection.  Call base class if unhandled.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean  Return false to allow normal menu processing to
     *          proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items are handled only when a playlist exists; otherwise, and for unknown items,
        // the base class gets the selection.
        boolean handled = true;
        Intent intent;

        switch(item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle items change the mode but leave handled false, so the base class's
            // onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Share text comes from the service when it has a prepared track, otherwise from the
            // current playlist item, and falls back to the app label.
            case R.id.share:
                String dataTextJoinString = " ";
                String shareText = "";
                // Example: now-playing text "Song" gives the listening_to string formatted with
                // "Song"; if the item has a web uri, a space and the uri are appended. The
                // no_track text is never used as a title.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += dataTextJoinString;
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = formatTrackTitle(playlist.getCurrentItem());
                    }
                }
                // An empty result shares the listening_to text with the app label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            // The list position is saved first so refreshTrackList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();    // save playback state for restoring later
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The service supplies its own stop action and class, so the intent reaches
                    // whatever service instance is bound.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // Saves list position and player state whenever the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Checks the radio item that matches the shuffle mode stored in the shared preferences.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleRequest = getPlaylistMode();
                int modeId = (shuffleRequest == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Checks the repeat item for the stored mode; an unexpected value checks the off item.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                } 
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the context menu for a track.
     * The ringtone item is only shown on devices with telephony.
     * 
     * @param menu The context menu to fill
     * @param position Position of the track in the playlist
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The item id holds the track position and the group id the operation, which
        // onContextItemSelected decodes; nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is offered only when the item exists.
                menu.add(MENU_MISC, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneEnabled && isMobileNetworkPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu item is selected.
     * The item id is the track's position in the playlist, the group id the operation.
     *
     * @param item Context menu item selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the track position from the item id and the operation from the group id; groups
        // not handled here go to the base class.
        int position = item.getItemId();
        // An id of -1 carries no track position, so the item is left to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound assignment needs two grants in turn: first write settings through the settings
            // screen, which returns to onActivityResult, then storage through a runtime request,
            // which returns to onRequestPermissionsResult, before setAsSound runs.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, position);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENU_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENU_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM, position);
                    }
                }
                break;
            // Both play groups start the chosen track the same way.
            case MENU_PLAY_TRACK:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PLAY_TRACK_NOCACHE:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shares the formatted title of the chosen track, or shows an error toast when there
            // is no playlist or no item at that position.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = formatTrackTitle(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabel.getLabel(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Only the item is recorded here; onPrepareDialog for the progress dialog starts the
            // lookup.
            case MENU_MISC:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Live streams and items that are not downloadable are skipped; a bound cache service
            // downloads directly, otherwise an intent asks AudioCacheService to download and then
            // play.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent msgIntent;
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, true);
                        } else {
                            msgIntent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", true);
                            startService(msgIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the download above, except that the item is not played once it is
            // downloaded.
            case MENU_DOWNLOAD_NOPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent msgIntent;
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, false);
                        } else {
                            msgIntent = new Intent("com.garsavio.rhomairama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.garsavio.rhomairama.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case MENU_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Acts only when the chosen row is the current track of the playlist the service
            // holds: the start position is reset and the service's pause action is sent.
            case MENU_PLAY_SELECTED:
                if (audioService != null) {
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP_SELECTED:
                if (audioService != null) {
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the stored value for the track's cache key to 0 and, for the current track in
            // the service's playlist, also seeks the player to 0; the list is redrawn if anything
            // changed.
            case MENU_RESET_SELECTED:
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    // The current track is reset on the player even without a cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getCacheKey(position), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getCacheKey(position), 0);
                        doRefresh = true;
                    }
                    // Redrawn so rows showing stored values pick up the reset.
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the track, directly through a bound cache service or by
            // an intent to AudioCacheService.
            case MENU_DELETE_SELECTED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent msgIntent;
                        if (cacheService != null) {
                            cacheService.deleteCachedAudio(audioItem.uri);
                        } else {
                            msgIntent = new Intent("com.garsavio.rhomairama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.garsavio.rhomairama.extra.FROM_URI", audioItem.uri);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop go to the service only when it is bound; previous and next fall
        // back to moving the local playlist index when the service is not using this playlist.
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist before starting it.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at its current index, or at
                    // 0 without a playlist or a current track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
                    intent.putExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist, only the highlighted track moves and the
                // list is redrawn; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next moves the local index with a MANUAL trigger when the service plays
                // something else.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AddTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast for the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Applies the toolbar swatch colors to the music controls
     *
     * @param swatch Toolbar background color, or -1
     * @param contentSwatch Content color, or -1
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int contentSwatch) {

        // A swatch of -1 leaves the controls' background alone; the content swatch, or -1, is
        // passed on to applyThemeColors.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means the colors are derived from the toolbar theme.
     */
    private void applyThemeColors(int themeColor) {
        // With -1 the active color is the text color of the toolbar theme, if the attribute
        // resolves; otherwise the previous value stays. Any other value is used as given.
        if (themeColor == -1) {
            int themeIndex = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
            }
        } else {
            activeColor = themeColor;
        }
        // The inactive color starts as the active one and becomes the theme's secondary text color
        // when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeIndex = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeIndex), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch them to the active color when their mode is on.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the ringtone service to set the track as a sound
     * 
     * @param position Position of the file in the playlist
     * @param type One of Ringtone, Notification or Alarm
     */
	private void setAsSound(int position, int type) {
        // Checks in order: external storage is mounted, a playlist exists, an item is at the
        // position, it is not a live stream, and a ringtone is asked for only on a phone; each
        // failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isMobileNetworkPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work and reports back through
                        // SetRingtoneReceiver.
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
     * Records the pending choice, then either sets the sound at once when storage permission is
     * held, or asks for it, with an explanation dialog first when the system says one should be
     * shown.
     */
    private void applyWithStoragePermission(int type, int position) {

        pendingType = type;
        pendingTrackIndex = position;

        // Check if the permission is granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK starts the system request with pendingType as request code; cancel or the
                // back key clears the pending choice.
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Using the sound type as request code lets
                                // onRequestPermissionsResult pick the sound type again.
                                ActivityCompat.requestPermissions(Audio260790.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // With permission already held, the menu group is mapped to the matching
            // RingtoneManager type and the pending choice cleared.
            switch (type) {
                case MENU_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Runs setAsSound for the stored track when the first result is a grant; an empty result
        // array, as for a cancelled request, counts as denied. The pending choice is cleared in
        // every case.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for unknown request codes too, so a stale choice cannot be applied later.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the choice, then asks whether to open the system screen that grants this app
     * permission to write settings.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        pendingType = type;
        pendingTrackIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this package with request code 50, which
                        // onActivityResult checks for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garsavio.rhomairama"));
                                startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code of the settings screen is not used; canWriteSettings is checked again,
        // and a grant continues with the storage step for the stored choice.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1)
                applyWithStoragePermission(pendingType, pendingTrackIndex);
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the write settings grant is not needed, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showChoiceDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores the mode name
     * under REPEAT_MODE; the toast appears only when a message is given, and the menu handlers
     * pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // The shared preferences file named here is also read by getRepeatMode and
        // getPlaylistMode, so the chosen modes persist across launches.
        SharedPreferences preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored mode name wins, with OFF as default; the playlist, then the service, are
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf never returns null and throws IllegalArgumentException for a name that
            // is not a RepeatMode constant, so the stored value must be a name written by
            // setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist when shuffle is chosen, and the service's playlist only when its
     * order differs from the local one, so a service holding the same list is not reshuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // Example: if the service holds the same playlist object, it is already shuffled,
        // hasSameOrder is true and no second shuffle happens.
        if (serviceList != null) {
            boolean shuffle = true;
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffle = !serviceList.hasSameOrder(playlist);
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.garsavio.rhomairama.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * SHUFFLE keeps whatever drawable the button has and only recolors it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons follow the stored modes, not the playlist's own fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands the manager a playlist shell with id, load mode, modes and owner, plus the resource
     * ids of the track arrays; the manager fills it, saves it as asked and broadcasts
     * PLAYLIST_EXPANDED, while the refresh item shows progress.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.garsavio.rhomairama.Audio260790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260790_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio260790/playlist_742198_633959_260790";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService so the manager has the shell when it handles the intent.
        Audio260790_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260790_track_files);
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260790_track_titles);
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260790_track_descriptions);
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260790_track_types);
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.FILENAME", "Audio260790_playlist.json");
        msgIntent.putExtra("com.garsavio.rhomairama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With the menu item present its action view is expanded now; otherwise the request waits in
     * startProgressPending until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Called after expansion ends, fails, or the activity stops.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Updates seek bar to current media player position and track duration,
     * only if the service is playing this activity's playlist
     */
    private void updateSeekBarState() {
        // The seek bar is enabled only when the service holds this playlist; with a prepared track
        // it gets the duration as maximum, the current position and times, and a new change
        // listener on each call.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // An unprepared track leaves the bar enabled at progress 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference was
                    // dropped, as after onStop or playTrackAt.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // Example: a position of -1 sets the bar to 0 and shows "0:00"; a duration of
                    // -1 shows "0:00" as total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress updates while the track plays;
                    // progressUpdater repeats itself only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                        // Programmatic setProgress calls also reach this listener. fromTouch
                        // limits seeking to user drags.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause is visible and play hidden only when the flag is true and the service holds this
     * playlist; in every other case play is visible and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether or not anything is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, then scrolls to the
     * saved list index and, when needsListRefresh is set, may start track 0.
     */
    void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter gets this activity as its item click and context menu listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260790));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The index comes from savePlaybackState; 0 is used when none was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int selectedPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectedPosition);
                }
            }
            if (needsListRefresh && playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                boolean startupPlaylist = playlist.matches(currentList);
                // Track 0 starts when the service is stopped, or paused on a playlist that does
                // not match this one.
                if (audioService.isStopped() || 
                       (audioService.isPaused() && !startupPlaylist)) {
                    playTrackAt(0);
                }
                needsListRefresh = false;
            }
        }
    }

    /**
     * The view is looked up lazily and the reference kept; with no view the text is dropped.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitleText(String titleText) {
        // Stored even when the view is missing, so onSaveInstanceState keeps the text.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Sets the playlist's current index, then, when the adapter has an item at the position and
     * the service is bound, gives the service the playlist and sends a play intent for that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Without an adapter no item is found and nothing plays, though the index was already set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.garsavio.rhomairama.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            titleView = null;  // force lookup for first broadcast
            // If the connection was lost, the same intent is used to bind again; otherwise the
            // seek bar is updated at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track selected
     */
    private void restoreServicePlaylist(Playlist newList) {
        // When the service already holds a playlist that differs from the loaded one but matches
        // it, the service's current track is located in the new list and selected there; a
        // non-matching service playlist is left as it is.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepareComparison();
                if (!currentList.isEqualTo(playlist)) {
                    // Returning here leaves the service on its own playlist.
                    if (!currentList.matches(newList)) {
                        return;
                    }
                    int currentIndex = currentList.getCurrentIndex();
                    // The service list's index is trusted only when the item at it is the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri. Example: index 2 no longer holds the
                    // playing item, which is found at 5, so the new list selects 5.
                    if (currentIndex == -1 || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied from the service so the list shows the right state
                // for the current track.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * False for a null or empty url and when no cache service is bound.
     */
    private boolean isCachedFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only the three RingtoneManager types are passed by setAsSound's callers; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Example: with lastBadHtml null, "x" gives true; an address equal to lastBadHtml, or a null
     * address, gives false.
     */
    private boolean isNewBadHtml(String badHtml) {
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    /**
     * Fills the track info fields from the item and, for streams, the server metadata
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata result) {
        // The result is compared by reference with ShoutcastMetadata.empty(); anything else is
        // treated as server metadata.
        if (result != null && result != ShoutcastMetadata.empty()) {
            // Example: item title "Radio" and song title "Track" give "Radio", two line
            // separators, then "Track".
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline according to a non-zero status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always reset, and the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup state, then posts on the UI thread either the failure runnable or the steps
     * that show the dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final Handler handler = this.handler;
        // A stream whose status page could not be had (remembered in lastBadHtml) gets the failure
        // toast instead of the dialog.
        if (handler != null && !isNewBadHtml(item.uri)) {
            handler.post(new Audio260790TrackInfoFailure(this));
        } else if (handler != null) {
            // The progress dialog is removed first, and showingTrackInfo is set before showDialog
            // because onPrepareDialog fills the dialog only when that flag is true.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    applyTrackInfo();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    void applyTrackInfo() {
        // The fetch is over: a restart must not fetch again.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // A new result starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, appends a web uri
     * after a space, and uses the uri alone when there is no title; the result is always wrapped
     * in the listening_to string, even for a null item.
     */
    private String formatTrackTitle(AudioItem item) {
        String dataTextJoinString = " ";
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Example: artist "A" and year "1999" without album give "Song (A, 1999)"; album
                // "B" alone gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    shareText += " (";
                    if (haveArtist) {
                        shareText += artist;
                        if (haveAlbum) {
                            shareText += ", " + album;
                        }
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        shareText += album;
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            shareText += year;
                        }
                    }
                    shareText += ")";
               }
               // Only items with a web uri have it appended.
               if (item.hasWebUri()) {
                   if (shareText.length() > 0) {
                       shareText += dataTextJoinString;
                   }
                   shareText += item.uri;
               }
           } else {
               // Without a title no parenthetical or extra uri is added; a non-empty uri becomes
               // the whole text.
               title = item.uri;
               if (title != null && title.length() > 0) {
                   shareText = item.uri;
               }
           }
       }
       shareText = getString(R.string.listening_to, shareText);
       return shareText;
    }

    /**
     * Empty or null messages are ignored; one Toast is created and reused, with its text replaced
     * for each message.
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
     * Updates the controls from service broadcasts; every broadcast is ignored unless
     * isPlayingThisPlaylist is true.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.garsavio.rhomairama.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.garsavio.rhomairama.extra.STATE");
                    intent.getIntExtra("com.garsavio.rhomairama.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a null or unknown name
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A track being prepared shows its title and the pause button, stops the
                        // blinking time and resets progress to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopping resets progress and clears the title, unless the title already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // updateSeekBarState restarts the once-a-second progress updates.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While paused the current time blinks until another state stops the
                        // blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garsavio.rhomairama.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions pushed by the service update the bar only when it is attached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.garsavio.rhomairama.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.garsavio.rhomairama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: an empty extra shows no_track; a new title arriving while the
                    // service is stopped and the title is not no_track is replaced by an empty
                    // string.
                    String statusText = intent.getStringExtra("com.garsavio.rhomairama.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else {
                        // Keep the title cleared while stopped
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            String oldStatusText = Audio260790.this.statusText;
                            if (oldStatusText != null && !oldStatusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                    setTrackTitleText(statusText);
                } else if ("com.garsavio.rhomairama.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.garsavio.rhomairama.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title slot.
                    String error = intent.getStringExtra("com.garsavio.rhomairama.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Takes playlists delivered by the manager, keeps the stored shuffle and repeat modes on them,
     * and syncs them with the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; it is also true when the service has none.
                boolean isPlaying = (audioService != null && 
                                        (audioService.getPlaylist() == null || 
                                            (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist))));
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Audio260790_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the list refresh, so the service's current track is already
                    // selected in the new list when it is drawn.
                    restoreServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded playlist is written back at once.
                    savePlaylistFile();
                    // A service that had no playlist or was playing the old one now receives the
                    // new one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // No usable saved playlist means the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // Same steps as for a loaded playlist, without saving, since the expand intent
                // asked the manager to save after expanding, and without the seek bar update.
                boolean isPlaying = (audioService != null && 
                                        (audioService.getPlaylist() == null || 
                                            (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Audio260790_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
            } else if ("com.garsavio.rhomairama.Audio260790.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                // Only an expansion error needs handling, to stop the refresh progress; the STATUS
                // extra must name a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.garsavio.rhomairama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reports the ringtone service result as a toast.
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
	 * Stores the service, then makes the service and this activity share one playlist when they
	 * match, or gives the service this playlist when it has none.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference still holds the
            // service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBarState();
			// Blink the current time while paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Restore playlist on service if it isn't using the same one already
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that matches replaces the local one, so both work
                // on one instance and its current index; a non-matching one is left alone.
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.matches(currentList)) {
                        playlist = currentList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    } 
                } else {
                    // An empty or missing service playlist is replaced by this one, without
                    // resuming an earlier position.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Starts track 0 when a refresh asked for it.
                if (needsListRefresh) {
                    playTrackAt(0);
                    needsListRefresh = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    private boolean isMobileNetworkPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available, the device counts as a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the cache service and switches it to this activity's cache file when it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
            cacheService.switchCache("Audio260790_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheSession is dropped along with the connection.
			cacheSession = null;
		}
	};

    /**
     * Toggles the current time between visible and invisible on each tick; since on starts false,
     * the first tick hides it. Callers make the view visible again after stopping the blinker.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        private boolean on = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (on) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                on = !on;
            }
        }
    });

    /**
     * Updates seek bar progress once a second while the track plays.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            // Needs both the service and the seek bar; rescheduling happens only while the service
            // plays, so the chain ends on pause or stop and updateSeekBarState starts it again.
            if (audioService != null) {
			    if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posting on the seek bar ties the next run to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
	};

    /**
     * Brings the cache states of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, services and file checks
         * through it.
         */
        Audio260790 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Without a network a downloaded flag counts as stale, as does a missing file.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: an entry marked downloaded whose file is gone has its
                                // flag cleared, and changed becomes true.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued entries are downloaded only when downloads are allowed,
                                // and never for live streams.
                                if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An entry shown as playing or streaming that is not the
                                    // current track is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only stale downloaded flags are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread; the list is redrawn only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
