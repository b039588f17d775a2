/*
 * Shows one playlist as a scrolling list above play, pause, previous, next, shuffle, repeat and
 * seek controls that drive a bound audio service, next to a bound cache service that downloads and
 * keeps track files. The list is built at once from resource arrays or, when those arrays mark it
 * expandable, requested from a playlist manager service whose answers arrive as local broadcasts
 * and are read from its static last-playlist slot. onStart binds both services and registers three
 * receivers, and onStop reverses this and saves an expandable list. Most control updates act only
 * once isPlaylistReady confirms the service holds this same list.
 */
package com.mivorio.dev704580.app771072;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as click listener for the control buttons and as row-click and row context-menu listener
 * for PlaylistAdapter, which receives this activity for all three roles in createAdapter.
 */
public class Audio372683 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean sDebugEnabled = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the colour as not looked up yet, which is the test onCreate uses; a value other
     * than -1 is kept.
     */
    int themeAccentColor = -1;
    /**
     * Last toolbar swatch colour other than -1, painted as the background of the music controls
     * row.
     */
    private int swatchColor;

    /**
     * Null until playerConnection connects and set back to null in onDestroy. Nearly every use is
     * null-guarded because the bind completes asynchronously after onStart.
     */
    private AudioService        audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it when null, and onStop unregisters it and
     * sets it back to null, so a second onStart never registers twice.
     */
    private AudioServiceReceiver        audioReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;

    protected RecyclerView recyclerView;    // recycler view for row list
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily and cached; onStop clears seekBar and titleView so the next
     * use finds them again.
     */
    private SeekBar             seekBar;
    private TextView            currentTimeView;
    private TextView            totalTimeView;
    private TextView            titleView;
    /**
     * Play and pause are kept as a pair: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    // Service
    private boolean             serviceBound = false;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true whenever
     * bindService is called and is cleared only in onStop. onStart binds only when both are false,
     * so a bind still in flight is not repeated, and onStop unbinds when either is set.
     */
    private boolean             serviceBinding = false;
    // Audio cache
    private AudioCacheService   audioCacheService;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * again whenever it is false.
     */
    private boolean             cacheBound;
    // Playlist
    private Playlist            playlist;
    /**
     * True when the track arrays mark the list as expandable; the list then comes from the
     * playlist manager, onStop saves it and onRestart reloads or re-expands it. Kept across
     * recreation in the saved state.
     */
    private boolean             playlistExpandable;
    /**
     * Decides whether the options menu keeps its refresh item; set for expandable lists and
     * restored from saved state.
     */
    private boolean             needRefreshAction;
    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed;
     * showProgress and hideProgress expand and collapse its action view.
     */
    private MenuItem            refreshItem;
    /**
     * Started when the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // Permission requests
    private int                 pendingPermissionRequest = -1;
    /**
     * Request code (one of the REQUEST_SET_ values) and track index parked while a permission flow
     * runs through a dialog, the system settings screen or the permission prompt. -1 in both means
     * nothing is pending, and every outcome resets both.
     */
    private int                 pendingPermissionValue = -1;
    // Status text
    private String              statusText;
    /**
     * Records that showProgress was called before a refresh item existed; onCreateOptionsMenu
     * carries it out once the item is found. Saved with the instance state.
     */
    private boolean             startProgressWhenReady;
    // Track Info
    private PlaylistLoader cacheListener;
    /**
     * Consumed by createAdapter or by onServiceConnected, whichever first finds both the list and
     * the service present; autoPlayPending asks for track 0 instead of a chosen track.
     */
    private boolean             autoPlayPending;
    private int                 autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean             retainingInstance;
    /**
     * Content view of the track info dialog, set when onCreateDialog builds it;
     * onSaveInstanceState reads its scroll position and updateTrackInfoViews fills it.
     */
    private View                trackInfoView;
    /**
     * showingTrackInfo is true while the info dialog is open and is cleared by its OK button or by
     * cancel. The trackInfo strings below are what the dialog shows; all are saved and restored so
     * a recreated dialog shows the same text, and a null or empty string hides that section.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, restored after layout by updateTrackInfoViews
     * and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tints for the controls, replaced by applyThemeColors: normalColor for buttons, times, title
     * and an active shuffle or repeat indicator, accentColor for the indicators while shuffle or
     * repeat is off.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The running track info fetch; cancelled when the wait dialog is cancelled or the activity is
     * destroyed, and cleared when results arrive.
     */
    MetadataTask metadataTask;
    /**
     * Track whose info is being fetched. Saved as a parcelable, and a non-null value on restore
     * counts as an open info request so onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * A URL for which hasNewMetadata returns false, making onPrepareDialog skip the stream fetch
     * for it. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Gate the ringtone, notification and alarm context-menu entries and their handlers; with
     * these starting values only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareVisible = true;

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372683_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* 	============================================================================================
        Activity Lifecycle Methods
       ============================================================================================ */

    private LocalBroadcastManager broadcastManager;

    // Request codes for setting a track as a system sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve as context-menu outcomes, as permission request codes passed to
     * requestPermissions and as the values parked in pendingPermissionRequest; each maps to one
     * RingtoneManager sound type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the activity's managed dialogs, built in onCreateDialog and refreshed in
     * onPrepareDialog each time showDialog runs.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the screen in order: controls, list view, restored state, start intent, then the
     * playlist. The playlist step must follow the state restore because the load age and the
     * expandable flag depend on restored values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered with this in-process manager, so they only see broadcasts sent
        // through the same manager within this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372683_activity_title);

        // Inflates the control bar into the stub; NO_ID keeps the id given inside the inflated
        // layout. When the stub is absent, the button lookups below still find any controls the
        // layout has.
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and wired only if present, so a layout without a given button
        // is tolerated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Recycler view for row list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that its own bounds do not change with adapter
        // content, so content updates need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme's accent colour is looked up once and then reused for share fallbacks.
        if (themeAccentColor == -1) {
            themeAccentColor = ColorUtils.getAccentColor(this);
        }

        // trackInfoActive is true when the info dialog was open or a fetch was pending at save
        // time; it selects the playlist load age below.
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent startIntent = getIntent();
        // Intent extras are read only on a fresh start.
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is played once the list and
            // service are both ready. A recreated screen does not play it again.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Starts false on every create; it is not part of the saved state.
        autoPlayPending = false;

        // Load playlist if expandable
        if (!Audio372683_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio372683_track_types,
                    R.array.Audio372683_track_files);
            if (playlistExpandable) {
                // Reload playlist using a background task to expand it
                needRefreshAction = true;
                // Loads through the manager with a maximum age of 86400000 ms (24 hours) on a
                // normal start, and with 0 when the info dialog was open or a fetch was pending
                // when the screen was recreated.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Load playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio372683/playlist_9";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio372683_track_files,
                        R.array.Audio372683_track_titles,
                        R.array.Audio372683_track_descriptions,
                        R.array.Audio372683_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as the list id; expandPlaylist builds its template with
                // the same id.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                createAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here too, since no saved state
            // supplies them; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio372683_track_types,
                        R.array.Audio372683_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh progress; a load in flight does not.
            if (Audio372683_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Make sure the hardware volume controls control the main audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, contentAdLayout);

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * primaryColor -1 derives normalColor from whether the toolbar theme is dark; any other value
     * is used as is. accentColor is derived from normalColor as a secondary control colour, or
     * equals normalColor when no toolbar theme resource is found (id 0), in which case a -1 call
     * also leaves normalColor unchanged. The colours then go to the buttons as SRC_IN tints and to
     * the title and times as text colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkStyle(this, themeRes));
            }
        } else {
            normalColor = primaryColor;
        }
        // Defaults the accent to the normal colour so it is set even when the theme lookup below
        // finds nothing.
        accentColor = normalColor;
        int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.isDarkStyle(this, themeRes), normalColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs before the bind completes, so the setupAudioController call at the end usually sees no
     * service yet and shows the no-track state; onServiceConnected refreshes the controls once the
     * service is there. The player type is reread from preferences on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to audio service if not yet bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running, and the bind lasts until onStop.
            Intent audioIntent = new Intent("com.mivorio.dev704580.app771072.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service if not yet bound
        if (!cacheBound) {
            // This binding completes in cacheConnection, which loads the cache data and starts a
            // CacheSyncTask.
            bindService(new Intent("com.mivorio.dev704580.app771072.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register broadcast receivers
        if (audioReceiver == null) {
            // State, text, position, track and error broadcasts from the audio service, all
            // handled in AudioServiceReceiver, which ignores them unless the service plays this
            // list.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev704580.app771072.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results from the ringtone service that setAsSound starts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error results from the playlist manager,
            // handled in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Show current audio player status
        setupAudioController();
    }

    /*
        Reload Playlist And Activity State

        Re-expands or reloads an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed here, based on the status the manager last stored:
        // EXPANDED expands again, SAVED reloads with a 24 hour maximum age, and any other status
        // leaves the list as it is. The ad resume call also runs only on this path.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            // Expand the playlist again if it was expanded, reload it if it was saved
            PlaylistStatus playlistStatus = Audio372683_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saves the list position and playback state while the screen is still intact, before it
        // may be stopped or destroyed.
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services and unregisters all receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Save expanded playlist if not yet saved
            if (!Audio372683_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled with interruption, so the scan stops at its next row check and AsyncTask
        // delivers the result to onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from audio service
        if (serviceBound || serviceBinding) {
            // Unbinding does not call onServiceDisconnected, so both flags are cleared here for
            // the next onStart. A bind still waiting for its connection is released too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes the next setupAudioController reread the title from the
        // service; both views are looked up again on next use.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and drops any remembered request to show it.
        hideProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and stops the blink timer before the superclass runs its
        // teardown.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        progressBlinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; the object returned is the
        // superclass's, unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The dialog scroll is read from the live
        // view only while the dialog shows; otherwise no scroll key is written and onCreate falls
        // back to 0.
        super.onSaveInstanceState(outState);

        // Only a pending fetch is stored; its presence on restore counts as an open info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ask the playlist manager to expand the playlist and save it afterwards
     */
    private void expandPlaylist() {
        // Stores a template playlist (folder, modes and id, no tracks) in the manager's static
        // slot before starting it, then passes the resource ids of the four track arrays, the JSON
        // file name and the save-after flag. The answer comes back as PLAYLIST_EXPANDED or ERROR
        // to PlaylistManagerReceiver, which hides the progress shown here.
        Intent expandIntent = new Intent("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio372683_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio372683/playlist_9";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio372683_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio372683_track_files);
        expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio372683_track_titles);
        expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio372683_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio372683_track_types);
        expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME",
                "Audio372683_playlist.json");
        expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showProgress();
    }

    /**
     * Create and attach list adapter
     */
    private void createAdapter() {
        // Without a list view nothing is attached, and any auto-play request waits for
        // onServiceConnected.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as context, row-click listener and
        // context-menu listener; later calls keep the adapter instance and only swap in the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio372683);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row stored by saveListIndex.
        restoreListIndex();

        // Auto-play needs both the list and the service. The test reads stopped || (paused &&
        // different list), so a playing service, or one paused on this same list, is left alone.
        // autoPlayTrack is reset even when nothing was started, so a request is used once; with no
        // request at all the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        // Start playing the clicked track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index first, then looks the track up through the adapter; with no
     * adapter, no item at that index or no service, nothing is sent, though the index change
     * stays. Otherwise the service gets this playlist with retries reset and resume off, plus a
     * play intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem trackInfo = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackInfo != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumeEnabled(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", trackIndex);
                startService(audioIntent);
                // Forces the next setupAudioController to fetch the new track's title from the
                // service.
                titleView = null;
                // After a disconnect the service reference can remain while serviceBound is false,
                // so the play intent is also used to bind again; when bound, the controls refresh
                // at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    setupAudioController();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Named private preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity's own preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app771072.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the list, the indicator and the preferences in that order;
     * commit writes synchronously. Menu choices pass null text and so show no toast, while the
     * repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update repeat mode in GUI
        updateRepeatIndicator(repeatMode);
        // Update repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display toast
        if (repeatModeText != null && repeatModeText.length() > 0) {
            showToast(repeatModeText);
        }
    }

    /**
     * For SHUFFLE this list is reshuffled and redrawn. The service's list is reshuffled only when
     * there is no local list or the two orders differ; when both fields hold one list, as after
     * onServiceConnected adopts it, this keeps it from being shuffled twice. For SEQUENTIAL only
     * the mode fields change here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // Update shuffle mode in GUI
        updateShuffleIndicator(shuffleMode);
        // Update shuffle mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Display toast
        if (shuffleModeText != null && shuffleModeText.length() > 0) {
            showToast(shuffleModeText);
        }
    }

    /**
     * getRepeatModeFromPreferences returns a value whenever the preferences exist, since it
     * defaults to OFF, so the list, service and OFF fallbacks only apply when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Prefer setting, if we've got one
        Playlist.RepeatMode repeatMode = getRepeatModeFromPreferences();
        // Otherwise, use current setting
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
     * Same order of sources as getRepeatMode; the stored default is SEQUENTIAL, so the fallbacks
     * only apply without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Prefer setting, if we've got one
        Playlist.ShuffleMode shuffleMode = getShuffleModeFromPreferences();
        // Otherwise, use current setting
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
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name; the
     * same holds for the shuffle lookup below.
     */
    private Playlist.RepeatMode getRepeatModeFromPreferences() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeFromPreferences() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    // Restore list scroll position
    private void restoreListIndex() {
        // Reads the position from the activity's private preferences, 0 when none was stored.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    // Save list scroll position
    private void saveListIndex() {
        // Stores the first completely visible row, or 0 when none is fully visible (NO_POSITION),
        // together with the list's playback state name and current index. Example: with rows 4 to
        // 9 fully on screen, 4 is stored and restoreListIndex later scrolls to it.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* 	============================================================================================
        Menu Control Methods
       ============================================================================================ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays as an always-visible action with a share icon unless shareVisible is false.
        // The refresh item is kept only when needRefreshAction, and a progress request made before
        // the menu existed is carried out here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure Share menu item
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        // Configure Refresh menu item
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the current modes;
     * any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Configure Shuffle Mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Configure Repeat Mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text comes from the service when it has a track, otherwise from the list's current
     * item, with a general listening message when both give nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:    // Share message
                String messageToShare;
                // Example: now-playing text "Song" on a remote track gives the listening_to string
                // for "Song", a space and the URL. Empty text or the no_track string leaves only
                // the URL for a remote track and nothing for a local one, which leads to the
                // fallback below.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0) {
                        title = "";
                    } else if (title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    messageToShare = title;

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        boolean showUrl = track.isRemote();
                        if (showUrl) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += track.url;
                            messageToShare = title;
                        }
                    }
                } else {
                    String title = "";
                    // getCurrentIndex -1 means no current track, so the text stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        title = getListeningToText(track);
                    }
                    messageToShare = title;
                }

                // If we didn't show a track name, let them know what we're listening to
                if (messageToShare.length() == 0) {
                    messageToShare = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeAccentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                startActivity(sendIntent);

                handled = true;
                break;
            // Repeat choices act only when a list exists; otherwise the item goes on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle cases change the mode but leave handled false, so the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Scrolling needs the service to be playing this list and a valid current index;
            // otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (isPlaylistReady() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list, so
                // restoreListIndex can return to it.
                saveListIndex();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        else
            return true;
    }

    /* 	============================================================================================
        Context Menu Control Methods
       ============================================================================================ */

    private boolean isPlaylistReady() {
        // True only when both the service and a local list exist and the service holds the same
        // list. It gates seeking, prev and next through the service, the state broadcasts and the
        // play/pause display.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. Example: long-pressing row 3 and choosing share gives
        // group 4 with item id 3.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem trackInfo = playlist.getItem(position);
                if (trackInfo != null) {
                    menu.setHeaderTitle(trackInfo.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone
                if (ringtoneEnabled) {
                    // The ringtone entry also needs a phone radio.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                // Notification sound
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                // Alarm sound
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                // Share message
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Cache entries need the track item; a null item only gets the generic header.
                if (trackInfo != null) {
                    addCacheEntries(menu, position, trackInfo);
                }
            }
        }
    }

    /**
     * Offers what applies to the track's cache state: download (and play) a remote file that is
     * not kept, cancel its download, play the kept copy or stream the file, pause, stop or
     * restart the current track, and delete the kept copy.
     */
    private void addCacheEntries(ContextMenu menu, int position, AudioItem item) {
        // current means the service plays this list, this row is its current track and playback is
        // not stopped.
        boolean current = isPlaylistReady() && playlist.isCurrentIndex(position) && !audioService.isStopped();
        if (item.isDownloadable()) {
            // Without the cache service the state counts as NONE and the file as not cached.
            CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            boolean cached = audioCacheService != null && audioCacheService.has(item.url);
            // A queued or downloading file offers cancel; otherwise a file not yet kept offers
            // both download choices when CacheSettings allows downloading.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                if (audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (!cached && CacheSettings.canDownload()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // The current track gets no play or stream entry; it gets pause (only while playing),
            // stop and restart below instead.
            if (!current) {
                if (cached) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(15, position, 0, R.string.audio_context_menu_stream);
                }
            }
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        if (current) {
            if (audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means the item did not
        // come from a row.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Group ids 1, 2, 3, 4 and 6 match those added in onCreateItemContextMenu, 11 to 19
            // those added in addCacheEntries. Unknown groups go to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // If the app may write system settings, the storage permission step
                        // follows; otherwise the settings screen is asked for first and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                // Shares the chosen row's listening text; a missing track or list shows an error
                // toast instead.
                case 4:
                    if (shareEnabled) {
                        String messageToShare = "";

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String title = getListeningToText(track);
                                messageToShare = title;

                                // If we didn't show a track name, let them know what we're listening to
                                if (messageToShare.length() == 0) {
                                    messageToShare = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeAccentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageToShare);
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
                case 6:
                    // Only records the track and opens the wait dialog; onPrepareDialog starts the
                    // actual fetch.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // Live streams are excluded, so neither download choice acts on them.
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                // Two fresh request codes from PendingIntentIds: with flags 0, an
                                // existing PendingIntent for an equal intent and the same code
                                // would be returned with its old extras, so each request wraps its
                                // own.
                                int pendingIntentId = PendingIntentIds.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;

                                // The play intent, wrapped as a PendingIntent, goes to the cache
                                // service with the download request: directly when bound,
                                // otherwise as the AUTOPLAY_INTENT extra of a DOWNLOAD intent. It
                                // carries index, player type, list id, manager prefix, title when
                                // present and a pending load intent for the saved playlist file.
                                Intent audioIntent = new Intent("com.mivorio.dev704580.app771072.audio.action.PLAY",
                                        null, this, AudioService.class);
                                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio372683_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.TITLE", title);
                                }
                                Intent playlistIntent = Audio372683_PlaylistManager.createLoadIntent(this,
                                        "Audio372683_playlist.json");
                                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, PendingIntentIds.next(),
                                                playlistIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, audioIntent, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.url, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", track.url);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url);
                                } else {
                                    Intent audioIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", track.url);
                                    audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
                                    startService(audioIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                    // Play and stream both go through playTrack; they differ only in which entry
                    // addCacheEntries offered.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when this row is the current track of the list the
                    // service plays.
                    if (audioService != null && playlist != null && isPlaylistReady()
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && isPlaylistReady()
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        // When this track is already current in the service, playback seeks to 0.
                        // The cache keeps no start position, so otherwise the list is only
                        // refreshed, when the cache is bound.
                        if (isPlaylistReady() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            doRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                doRefresh = true;
                            }
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the kept copy through the bound service, or with a DELETE intent
                    // when unbound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.url);
                            } else {
                                Intent audioIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", track.url);
                                startService(audioIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Any matched group counts as handled, even when its feature flag was off and nothing
        // happened.
        return true;
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Parks the request so the dialog button and onRequestPermissionsResult know which sound
        // to set for which row.
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = trackIndex;

        // Without storage permission the user gets an explanation first if the system asks for
        // one, else the prompt directly; either way the answer returns to
        // onRequestPermissionsResult under the request code.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the parked request code, which equals the argument
                                        // while this dialog is open.
                                        ActivityCompat.requestPermissions(Audio372683.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held the sound is set now and the parked request
            // cleared; a code outside the three sets nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or a
        // tap outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    private void requestSettingsPermission(int statusRequestCode, int trackIndex) {
        // Parks the request, then offers the system screen that lets this package change system
        // settings; the answer comes back to onActivityResult with request code 50.
        pendingPermissionRequest = statusRequestCode;
        pendingPermissionValue = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev704580.app771072"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime check here and true is returned; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasSettingsPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                hasSettingsPermission = false;
            }
        }

        return hasSettingsPermission;
    }

    /**
     * Clears the task and pending item at once and does all view work in a runnable posted to the
     * main-thread handler.
     */
    void onStreamInfoReady(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // With real stream info the title gets the song title after a blank line, so item
                // "Radio" and song "Tune" give "Radio", two line separators, then "Tune". The
                // status text lists online state, current and unique listeners, peak, maximum and
                // bitrate, one per line. Null or the empty info shows only the item title and no
                // status.
                if (info != null && info != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // No artist, album or year is set for streams, so those sections are hidden; the
                // description comes from the playlist item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewMetadata(item.url);
            }
        });
    }

    @Override
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    @Override
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True when url is non-null and differs from lastBadHtml. Example: with lastBadHtml "u1", "u2"
     * gives true, while "u1" or null gives false.
     */
    private boolean hasNewMetadata(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so updateTrackInfoViews and onSaveInstanceState can reach it;
                // OK and cancel clear showingTrackInfo so a later recreation does not reopen the
                // dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes the dialog so the next
                // showDialog builds a fresh one; with no task running, cancel only closes the
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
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

    /**
     * Puts the track info fields into the info dialog's views while it is showing.
     */
    @Override
    void updateTrackInfoViews() {
        // Acts only while the dialog shows and its view exists. Artist, album, year, stream status
        // and description each have a heading, a rule line and a text view, all shown with the
        // text when it is non-empty and all hidden otherwise; an empty title shows a placeholder.
        View v;
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView ttv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(trackInfoArtist);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    ttv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(trackInfoAlbum);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    ttv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(trackInfoYear);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    ttv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(trackInfoShoutcast);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    ttv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(trackInfoDescription);
                            ttv.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // description has been laid out; it is restored only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog is called for an id, so the wait dialog starts a fresh fetch
        // every time it is shown.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                return;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch stream info from the URL unless hasNewMetadata rejects
                    // it, in which case the info is shown from the item by a posted task. Other
                    // tracks go to AssetMetadataTask with an opened file descriptor for assets, or
                    // to ArtworkTask with the URL otherwise.
                    if (item.type.isLiveStream()) {
                        if (hasNewMetadata(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener responseListener = new Audio372683DownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(responseListener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            if (handler != null) handler.post(new Audio372683ShowInfoTask(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener responseListener = new Audio372683TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(responseListener);
                            metadataTask = assetTask;
                            try {
                                // Assets in a playlist folder are opened as folder/name. Example:
                                // folder "audio" and url "a.mp3" open "audio/a.mp3". A null or
                                // empty folder uses the name as is. A restored fetch may come
                                // before the list is back, and then the screen's folder is used.
                                String assetName = item.url;
                                String folder = (playlist != null) ? playlist.folder : "Audio372683/playlist_9";
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                // The progress dialog is dropped and the user told that no
                                // track info could be read.
                                if (handler != null) handler.post(new Audio372683ErrorTask(this));
                            }
                        } else {
                            ArtworkTask artworkTask = new ArtworkTask(responseListener);
                            metadataTask = artworkTask;
                            artworkTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch; the wait dialog is removed
                    // by a runnable posted to run after this prepare call returns.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionValue);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionValue = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Devices without a phone radio cannot use a ringtone
    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the row holds a track, it
     * is not a live stream, and, for ringtones, the device has telephony; each failure ends with a
     * toast. The ringtone service then gets the item, the list's asset folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are named; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    /**
     * MEDIA_MOUNTED means external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /* 	============================================================================================
        Audio Player Control Methods
       ============================================================================================ */

    /**
     * Handle Audio Service Connection
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Order matters: controls are refreshed, the blinker started if paused, the two playlists
        // reconciled, and only then any pending auto-play run, so playTrack sees the reconciled
        // list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            setupAudioController();

            // A paused service on this list makes the current time blink, matching the Paused
            // broadcast.
            if (audioService != null && isPlaylistReady() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service gets this list. When it already holds the same list, this
                // screen adopts the service's instance, so both share one object and the adapter
                // shows the service's current track and order. A different list in the service is
                // left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;

                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Auto-play requests that arrive before the service is bound are run here, once it
                // connects. autoPlayTrack is reset to -1 so the same track is not started again on
                // a later reconnect. As in createAdapter, a track already playing, or paused on
                // this same list, is not restarted by the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are set after the service is known, so the mode lookups can consult it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared, so the next playTrack binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache at its shared data file and merges this screen's own cache file into it
        // before the sync task starts.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio372683_cache.dat");

            // The cache states of this list's tracks are brought up to date with the files and
            // with playback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio372683.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each run flips the current time between visible and invisible, tracked by blinkOn;
        // stopProgressBlink leaves it visible.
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

    /**
     * Reposts itself every 1000 ms while the service is playing; the chain ends when playback
     * stops or pauses, or when the service or seek bar is gone. A position of -1 shows 0:00, and
     * ProgressBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Drops every broadcast unless the service plays this list, so playback of another list never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistReady()) return;

            if ("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name; valueOf throws
                // otherwise.
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.STATE");

                intent.getIntExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch(playbackState) {
                    // Ensure that interface reflects current player state
                    case Preparing:
                        // Preparing shows the pause button, stops any blink and resets the
                        // position while the new track starts.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop cleared the cached seek bar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the progress updater.
                        setupAudioController();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                // Broadcast state has changed to listeners
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev704580.app771072.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, other text
                // is replaced by empty unless the current title is the no_track string; example:
                // stopped with title "Song", new text "Next" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text while stopped, unless it is the "no track" text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev704580.app771072.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Initialize audio controller
     */
    private void setupAudioController() {
        // With the service holding this list, the seek bar gets the duration as maximum and the
        // current position, the times are shown, the title is taken from the service when none is
        // shown yet or it reads no_track, and the updater starts while playing. Otherwise every
        // control is reset to the no-track state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistReady()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown, and 0:00 is shown.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service plays this list;
                // setProgress calls from the updater arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistReady()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // Broadcast state has changed to listeners
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON list no older than maxAgeMillis;
        // PlaylistManagerReceiver handles the loaded or not-loaded answer, and not-loaded starts
        // an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.action.LOAD", null,
                this, Audio372683_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372683_playlist.json");
        loadIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The list goes into the manager's static slot before the service is started; the file
        // name is the same one loadPlaylist reads.
        Intent saveIntent = new Intent("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.action.SAVE", null,
                this, Audio372683_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372683_playlist.json");
        Audio372683_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isCacheFilePresent(String fileName) {
        // True only with a bound cache service and a non-empty file name that exists in its cache
        // directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hand the loaded playlist to the service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after the new list is stored in playlist, so matches compares the service's list
        // with the new one. A service list that neither matches nor is the same list is left in
        // place and nothing is handed over. Otherwise the playing track is located, by the
        // service's own index if that row still holds it, else by item, else by URL, and the new
        // list takes that index and the service's state. Example: playing row 5 that is row 2 of
        // the new list gives index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.verifyState();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                // Fall back to locating the track by URL
                                trackIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Synchronizes the cache state of the playlist tracks with the cache and audio services
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Runs on a worker thread and reads the activity's fields through this reference. For each
         * row with a cache entry it reconciles the kept flag with the file on disk, starts queued
         * downloads when auto-download is on, and marks playing rows; the Boolean result says
         * whether any state changed.
         */
        Audio372683 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaylistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceCurrentTrack = servicePlaylistIsActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            // Cancellation is checked before each row, so onStop ends the scan
                            // early.
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isServiceCurrentTrack = item.isSameAs(serviceCurrentTrack);

                            // A cached flag whose file is gone, or with caching disabled, is
                            // cleared. A DOWNLOADED entry without the flag is flagged when its
                            // file is present and set to NONE when not.
                            if (activity.audioCacheService.has(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean canPlay = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!canPlay) {
                                        // The cached file is gone
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If item was previously downloaded,
                                    // check to see if the file is still present
                                    boolean canPlay = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (canPlay) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // only for downloadable, non-live tracks.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is no longer the
                                    // service's current track becomes STOPPED.
                                    if (!servicePlaylistIsActive || !isServiceCurrentTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves it as it
                            // is.
                            if (servicePlaylistIsActive && isServiceCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.has(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean canPlay = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!canPlay) {
                                        // The cached file is gone
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If item was previously downloaded,
                                        // check to see if the file is still present
                                        boolean canPlay = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                        if (canPlay) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Results of a cancelled task, or with no changes, do not refresh the list.
            // Refresh list if any items changed and we are not canceled
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace the list, NOT_LOADED falls back to expanding, and among
         * errors only a failed expansion hides progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is true when a service exists and holds either no list or the same list as
                // the old one, decided before the list is replaced. Example: no service gives
                // false, and a service playing another list gives false.
                boolean sync = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the new list keeps the modes now in force.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio372683_PlaylistManager.getLastPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlist if currently-playing playlist matches the one we loaded
                    syncServicePlaylist(playlist);

                    // createAdapter also runs any pending auto-play, now that a list exists.
                    createAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    setupAudioController();
                    // As in onServiceConnected, a paused service on this list restarts the blink.
                    if (audioService != null && isPlaylistReady() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio372683_PlaylistManager.getLastPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlist if currently-playing playlist matches the one we loaded
                    syncServicePlaylist(playlist);

                    createAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress is hidden even when the manager had no list to hand back.
                hideProgress();
            } else if ("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev704580.app771072.Audio372683.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                    }
                }
            }
        }
    }

    /* 	============================================================================================
        Audio Player GUI Methods
       ============================================================================================ */

    private Toast toast = null;
    /**
     * blinkOn is the visibility the next blink applies; the Toast above is one instance reused by
     * showToast.
     */
    private boolean blinkOn = false;

    /**
     * Play resumes at the list's current index; prev and next go through the service when it plays
     * this list and otherwise only move this list's index and redraw; shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a list, index 0 is sent.
                int trackIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else {
            if (id == R.id.prev) {
                if (isPlaylistReady()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistReady()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The toast names the new state: starting from SEQUENTIAL, the message says
                // shuffle is on.
                String toastText = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn on shuffle mode
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    // Turn off shuffle mode
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(mode, toastText);
            } else if (id == R.id.indicator_repeat) {
                String repeatModeText;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        // Turn on repeat mode (one track)
                        repeatModeText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatModeText);
                        break;
                    case ONE_TRACK:
                        // Turn on repeat mode (all tracks)
                        repeatModeText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatModeText);
                        break;
                    case ALL_TRACKS:
                        // Turn off repeat mode
                        repeatModeText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatModeText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With no refresh item yet the request is remembered and onCreateOptionsMenu carries it out.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu build does not show progress.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            // Hide progress bar
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pause shows only when playing and the service holds this list; otherwise play shows, so
     * exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlaylistReady()) {
            playing = true;
        }

        // Play button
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
        // Pause button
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
     * SEQUENTIAL sets the shuffle icon in the accent tint; SHUFFLE only switches the tint to
     * normalColor and keeps the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Of the two filters set for ALL_TRACKS, the later one, normalColor with
                    // SRC_IN, is the one in effect.
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates one Toast on first use and reuses it, so a new message replaces the one showing;
     * null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looked up once and cached; a layout without the view is skipped.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * checks still see the text.
     */
    private void setTrackTitle(String title) {
        // Save track title
        statusText = title;
        // Set track title text view
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Stop blinking and leave the current time visible
    private void stopProgressBlink() {
        // Does nothing until currentTimeView has been looked up.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, adds a space and the URL for
     * remote tracks, and wraps it in the listening_to string. Example: title "Song", no artist,
     * album "LP", year "1999" gives "Song (LP, 1999)". With no title the URL alone is used, and a
     * null item gives the format with empty text.
     */
    private String getListeningToText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                itemTitle = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    itemTitle = item.url;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Fixed answers for the base class: type label "Audio", no custom window colour, not a detail
     * screen, toolbar enabled.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty body does not call the superclass, so nothing runs here when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
