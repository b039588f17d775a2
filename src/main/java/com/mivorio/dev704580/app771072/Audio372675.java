/*
 * Shows a track list and drives a bound audio service with play, pause, stop and skip intents,
 * mirroring its state broadcasts in the seek bar, times, title and buttons. The list is built at
 * once from resource arrays or, when expandable, loaded, expanded and saved as JSON by a playlist
 * manager service that replies through local broadcasts; each list that arrives is merged into the
 * audio service and redrawn. A bound cache service keeps per-track download records, which a
 * background task reconciles with disk and playback. Bindings and receivers live from onStart to
 * onStop. Track details load behind a progress dialog.
 */
package com.mivorio.dev704580.app771072;

import android.Manifest;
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
import android.graphics.Color;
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
 * Activity that plays a list of audio files.
 */
@SuppressWarnings("ALL")
public class Audio372675 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 until onCreate resolves the accent colour.
     */
    int accentColor = -1;

    // Permission request codes
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * WRITE_SETTINGS_REQUEST_CODE goes to startActivityForResult for the system write-settings
     * page, not to the runtime permission API, and onActivityResult matches on it before moving on
     * to the stored storage request. The other three codes double as runtime-permission request
     * codes, and onRequestPermissionsResult maps each one back to a RingtoneManager type.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_CACHE_AUDIO = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;

    // Track info dialog group
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * These groups, together with GROUP_TRACK_INFO and the groups above, are the group id of each
     * context menu entry. The item id of every entry carries the row position, so
     * onContextItemSelected dispatches on the group and reads the track from the item id. Each
     * value must stay distinct from all the others.
     */
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_REMOVE_FROM_DEVICE = 19;

    /**
     * Swatch colour last applied to the controls bar's background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Colour for the play, pause and skip icons, the time and title texts, and for shuffle or
     * repeat while switched on. applyToolbarColors replaces this starting value with one taken
     * from the toolbar theme or from the swatch's title colour.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat icons while their mode is off. applyToolbarColors derives
     * it from the theme and primaryColor, or copies primaryColor when the theme attribute resolves
     * to 0.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Request code and list position of a ringtone, notification or alarm action that is waiting
     * on a permission; -1 means none. Both permission request methods set them, and every outcome
     * (grant, denial, cancel, settings result) clears them so a later grant cannot act on an old
     * row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * One Toast is kept and reused by showToast, so a new shuffle or repeat message updates the
     * text of the same toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and updatePlaybackUi
     * and the audio receiver compare it with the no-track string to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it does not bind twice while a bind is pending, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when the cache connection arrives; onStart binds again only while it is false, and
     * onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a non-null field means that receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one sync is tracked: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels the running task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the ringtone, notification, alarm and share entries twice, once when the
     * context menu is built and again when an entry is chosen. With these values, only share is
     * offered among the four.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it from the menu.
     */
    private boolean showShareAction = true;

    private boolean progressVisible = false;
    /**
     * Each tick toggles the current-time text between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking halts the timer and leaves the text visible. The null
     * check covers ticks that come before setCurrentTime has looked the view up.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressVisible) {
                    timeCurrentView.setVisibility(TextView.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(TextView.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the main thread, so Runnables posted from
     * lookup results run where views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Content view of the track info dialog, kept so onSaveInstanceState can read its scroll
     * offset and updateTrackInfoViews can fill its texts.
     */
    private View trackInfoView;
    /**
     * What the info dialog shows. showTrackInfo writes these fields, onSaveInstanceState stores
     * them, and onCreate reads them back, so a dialog open during recreation is filled again with
     * the same texts and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background lookup running for pendingTrack. Both are cleared when a result is shown,
     * when the progress dialog is cancelled, when an asset cannot be opened, and in onDestroy.
     */
    MetadataTask currentTask;
    AudioItem pendingTrack;
    /**
     * URL for which isNewMetadataUrl returns false, so a live stream with this URL skips the
     * stream query and its stored description is shown directly. It is kept in the saved state.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True when the resource arrays describe a list the manager service must expand. Such a list
     * is loaded from, and saved to, a JSON file through the manager instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * updateRecycler and the service connection first finds both a list and a service uses it and
     * resets it to -1. autoPlayPending asks for row 0 in the same way.
     */
    private int autoPlayIndex = -1;

    private boolean retainingInstance;

    private int displayRotation = -1;

    /**
     * Cached after the first lookup; updatePlayPauseButtons looks them up again while they are
     * still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu. It is null while the menu is not built yet or
     * when the menu removed the action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set for expandable lists.
     */
    private boolean needRefreshAction;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372675_activity_title);
    }

    /**
     * @return Array containing the fully qualified names of the parent activity classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercases the label, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * The superclass is not called, so any handling in MivorioActivity for leaving via Home is
     * skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the view, restores the saved track-info and title state, then either asks the manager
     * service for an expandable list or builds a fixed list from resource arrays at once. The
     * order matters: the controls stub is inflated before the control buttons are looked up, and
     * the recycler and its layout manager exist before updateRecycler attaches an adapter.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372675_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so item updates
        // need no full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the info dialog was open or a lookup was pending at save
        // time; it later makes the playlist load use a max age of 0 instead of 24 hours.
        if (state != null) {

            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrack = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before any service state arrives.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");

            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && state == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager service is still loading or expanding, no second request is sent; the
        // list arrives through the broadcast receiver registered in onStart. A fresh start
        // recomputes whether the list is expandable and whether the refresh action is needed,
        // while a recreation keeps the saved flags.
        if (!Audio372675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio372675_track_types, R.array.Audio372675_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. Example: opened normally, maxAge is 86400000; recreated
                // with the info dialog showing, maxAge is 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built synchronously from the four resource arrays, with the
                // stored shuffle and repeat modes. expandPlaylist builds its list with the same
                // folder, load mode and class-name id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio372675/playlist_5";
                builder = builder.addTracks(this, R.array.Audio372675_track_files, R.array.Audio372675_track_titles, R.array.Audio372675_track_descriptions, R.array.Audio372675_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updateRecycler();
            }
        } else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio372675_track_types, R.array.Audio372675_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio372675_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White here means no swatch colour yet, so applyToolbarColors takes the foreground colour
        // from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * White works as a marker for taking the colour from the toolbar theme: the theme's dark or
     * light style picks the foreground colour, and any other value is used as it is. If the theme
     * attribute resolves to 0 for white input, primaryColor keeps its previous value.
     * secondaryColor is then derived from primaryColor for the shuffle and repeat icons.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkStyle(this, toolbarThemeResId));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.isDarkStyle(this, toolbarThemeResId), primaryColor);
        }

        /*
         * Update icon colors
         */

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps the icon's alpha shape and fills it with the given colour, so the drawables
        // take the toolbar colour whatever their own colour is.
        if (playIcon != null) {
            //noinspection deprecation
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            //noinspection deprecation
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            //noinspection deprecation
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            //noinspection deprecation
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with secondaryColor; updateShuffleIcon and updateRepeatIcon
        // switch them to primaryColor while their mode is on.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            //noinspection deprecation
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            //noinspection deprecation
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Receives the toolbar colours once a swatch is chosen. The controls bar takes the swatch as
     * its background, and icons and texts are recoloured from the title colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {

        // A white swatch leaves the controls' background unchanged. The text colour is still
        // recomputed from titleTextColor.
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    /**
     * Binds both services and registers the three local receivers, skipping each step that is
     * already done. onStop reverses all of them, so service and broadcast events reach this screen
     * only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection later
            // stores the service and sets serviceBound.
            Intent intent = new Intent("com.mivorio.dev704580.app771072.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev704580.app771072.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process, and calls
        // receivers on the main thread, so they may touch views directly.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // When audioService is still null this shows the idle state; the connection callback
        // refreshes it once the service arrives.
        updatePlaybackUi();
    }

    /**
     * On returning to a stopped screen, an expandable list is read again: if the manager last
     * expanded it, a new expansion starts, and if it was saved, the file is loaded with a 24-hour
     * age limit. Other states and fixed lists are left as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio372675_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;    // 24 hours
                loadPlaylist(maxAge);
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

    /**
     * Saving here keeps the scroll position across both leaving and recreation;
     * restoreListPosition reads it back whenever updateRecycler sets or refreshes the adapter.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
     * receivers and stops the refresh animation, reversing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so two writes of the
        // JSON file are not started at once.
        if (playlistExpandable && !Audio372675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views makes them be looked up again after a restart. A null trackTitleView
        // also makes the next updatePlaybackUi take the now-playing text from the service, and a
        // null seekBar ends the one-second progress loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup and stops the blink timer before the superclass tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;
        progressBlinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back, under the same keys, so a key renamed here must be
     * renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it shows; otherwise no key is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Runs on a background thread and makes the cache service's per-track records agree with the
     * files on disk and with what the audio service plays. It returns whether any record changed,
     * and onPostExecute then redraws the list. It reads the screen's fields through activity,
     * which startCacheSync sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio372675 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean cacheUpdated = false;

            // Without a cache service or a list nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {

                // With downloads disabled, every file check counts as missing, so cached flags are
                // cleared and DOWNLOADED records are reset to NONE.
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty(), and
                    // every PLAYING or STREAMING record is set to STOPPED because isThisPlaylist
                    // is false.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentTrack;
                    if (isThisPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on each track, so cancel(true) from onStop or from a newer sync
                        // ends the loop at the next track.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackUri = track.url;

                        boolean theCurrentTrack;
                        theCurrentTrack = track.isSameAs(currentTrack);

                        // For a track with a record: a cached flag whose file is gone is cleared;
                        // a DOWNLOADED record gets the cached flag if its file exists and falls
                        // back to NONE if not. Then a QUEUED record starts downloading when
                        // auto-download is on, and a PLAYING or STREAMING record for any other
                        // track becomes STOPPED.
                        if (activity.cacheService.has(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                            if (cacheItem.cached) {
                                boolean cachedFileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (!cachedFileExists) {
                                    activity.cacheService.setFlag(trackUri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (cachedFileExists) {
                                    activity.cacheService.setFlag(trackUri, true);
                                } else {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Live streams are never downloaded.
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Example: the service plays row 2 of this list and row 5 still
                                // says PLAYING; row 5 is not the current track, so it becomes
                                // STOPPED and the list is redrawn.
                                if (!isThisPlaylist || !theCurrentTrack) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // The current track's record is then set from the service's live state,
                        // STREAMING, PLAYING or PAUSED, even when has() returned false for it; a
                        // stopped service leaves it unchanged.
                        if (isThisPlaylist && theCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                cacheUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackUri = track.url;

                        if (activity.cacheService.has(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                            if (cacheItem.cached) {
                                boolean cachedFileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (!cachedFileExists) {
                                    activity.cacheService.setFlag(trackUri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (cachedFileExists) {
                                    activity.cacheService.setFlag(trackUri, true);
                                } else {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return cacheUpdated;
        }

        /**
         * Runs on the main thread after a finished sync and redraws all rows only when some record
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean cacheUpdated = (Boolean)result;

            if (!isCancelled() && cacheUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Resolves the name against the cache service's directory. A null or empty name, or no cache
     * service, counts as missing. Example: name "a.mp3" in directory D checks D/a.mp3.
     */
    private boolean cachedFileExists(String fileName) {
        if (cacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                String filePath = new File(cacheService.getCacheDirectory(), fileName).getPath();
                if (new File(filePath).exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The binder is cast to ServiceBinder and the service taken from its serviceReference; get()
     * may return null, so each later step checks audioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // An idle service with no list or an empty one takes this screen's list. If it already
            // holds the same list, the screen adopts the service's instance, so both read one
            // current index, and the adapter is pointed at it. A service busy with another list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // autoPlayIndex is used once and then reset to -1. The generic auto-play falls
                // back to track 0. Auto-play never interrupts playback, as in updateRecycler.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets audio_cache.dat as the service's current file, merges in the records from
     * Audio372675_cache.dat, then starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            String cacheFilename = "audio_cache.dat";
            cacheService.setCurrentFile(cacheFilename);

            String filename = "Audio372675_cache.dat";
            cacheService.loadAndMerge(filename);

            // The cache states of this list's tracks are brought up to date with the files and
            // with playback.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Starts the cache-sync task once both the cache service and the list are there. The
     * expandable list may arrive after the cache service connected, so its arrival starts it too.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // A running sync is cancelled first; a cancelled AsyncTask does not reach
            // onPostExecute, so only the newest sync redraws the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads it straight away.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands the manager a list built with this screen's folder, modes and id, then starts the
     * EXPAND request with the four resource-array ids, the JSON filename and a request to save
     * after expanding. The receiver stops the refresh animation on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio372675_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio372675/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist newPlaylist = builder.build();
        // The list goes to the manager through its static setter, not through the intent.
        Audio372675_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372675_track_files);
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372675_track_titles);
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372675_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372675_track_types);
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372675_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on the first call and otherwise swaps the list into the existing one,
     * then restores the saved scroll position. A pending auto-play runs only once a service is
     * connected; with no service the request is kept for onServiceConnected. Auto-play starts only
     * if the service is stopped, or paused on another list.
     */
    private void updateRecycler() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This screen serves as the adapter's click and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372675));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * RecyclerView reports NO_POSITION, which is -1, for a row that is no longer bound, so
     * negative positions are dropped.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index, hands the whole list to the service and sends a play intent
     * carrying the index; the service starts playback. Nothing is sent when the adapter has no
     * item at that index or no service is connected.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumeEnabled(false);

                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", index);
                startService(i);

                // A null trackTitleView makes the next updatePlaybackUi take the title from the
                // service.
                trackTitleView = null;

                // If the binding was lost, the play intent is used to bind again; otherwise the
                // controls are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list position uses
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app771072.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this list, redraws the icon and stores the mode name
     * so getRepeatMode returns it next time; commit writes synchronously. A null or empty message
     * shows no toast, which keeps the menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders this list and redraws all rows. Turning shuffle off only changes the mode
     * field; neither list is reordered here. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's list is shuffled too, unless it already has the same order as this
        // screen's list.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. Since loadRepeatMode supplies OFF as the default name,
     * the list, the service and OFF serve as fallbacks only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same order as getRepeatMode: stored preference, then the list, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * The stored string must be an exact constant name; valueOf throws IllegalArgumentException
     * otherwise.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with the list's playback state and current index beside
     * it.
     */
    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, given when no row is fully visible, is saved as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share action is forced into the toolbar or removed. The refresh action is kept only when
     * needRefreshAction is set, and refreshItem is captured here because startRefreshAnimation
     * needs the menu item; an animation asked for earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(flags);

                if (shareItem != null) {
                    shareItem.setShowAsAction(flags);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so a
     * change made with the control buttons shows in the menu. Example: repeat ONE_TRACK checks
     * repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds plain text and opens the system share chooser. Stop sends the service's stop
     * action, and refresh saves the scroll position before a new expansion, so updateRecycler can
     * restore it when the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // With a service track, the text is the now-playing line plus the URL of a remote
                // item. Example: now playing "Song" from remote URL U gives the listening_to text
                // for "Song", a space, then U. The no-track placeholder is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!text.isEmpty()) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                // When both sources give nothing, the listening_to text is filled with the display
                // name from ColorUtils.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu need a list; without one the item goes on to the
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

            // Scrolls to the track the service plays from this list, or reports that there is none.
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a connected service whose list isSamePlaylist as this screen's. Controls,
     * menus and the audio receiver use it to decide whether service commands and events concern
     * this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioServicePlaylist));
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back to find the
     * track; an invalid position gives no entries. Example: row 4 holding a downloadable, uncached
     * track that is not playing, with downloads allowed, gives Track info, Share, Download and
     * play, Download, and Stream, each with item id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int cursorPosition) {

        if (playlist == null || !playlist.isValidIndex(cursorPosition)) {
            return;
        }

        AudioItem listItem = playlist.getItem(cursorPosition);

        if (listItem != null) {
            menu.setHeaderTitle(listItem.title);
            menu.add(GROUP_TRACK_INFO, cursorPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhone()) {
            menu.add(GROUP_SET_RINGTONE, cursorPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, cursorPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, cursorPosition, 0 , R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE, cursorPosition, 0, R.string.audio_context_menu_share);
        }

        if (listItem != null) {
            addCacheEntries(menu, cursorPosition, listItem);
        }
    }

    /**
     * Offers what applies to the track's cache state: download (and play) a remote file that is
     * not kept, cancel its download, play the kept copy or stream the file, pause, stop or
     * restart the current track, and delete the kept copy.
     */
    private void addCacheEntries(ContextMenu menu, int position, AudioItem item) {
        // current means the service is on this list, at this row, and not stopped. Play or stream
        // is then hidden, and pause (only while playing), stop and restart are offered instead.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
        if (item.isDownloadable()) {
            // With no cache service, the state counts as NONE and the track as not cached, so the
            // download entries still depend only on CacheSettings.canDownload.
            CacheItem.CacheState state = (cacheService != null) ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            boolean cached = (cacheService != null) && cacheService.has(item.url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                if (cacheService != null) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (!cached && CacheSettings.canDownload()) {
                menu.add(GROUP_CACHE_AUDIO, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (!current) {
                if (cached) {
                    menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
            }
            if (cached) {
                menu.add(GROUP_REMOVE_FROM_DEVICE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        if (current) {
            if (audioService.isPlaying()) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Dispatches on the entry's group and reads the row position from its item id. Items with id
     * -1 and unknown groups go to the superclass; every known group returns true, even when its
     * guard did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent = null;
        String text;

        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                // Write-settings access is checked first. With it, the storage permission step
                // follows; without it, the system settings page opens and onActivityResult resumes
                // with the storage step.
                case GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, id);
                        }
                    }
                    break;

                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, id);
                        }
                    }
                    break;

                case GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_SOUND_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, id);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareMenuEnabled) {

                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(id);
                            if (listItem != null) {
                                text = buildShareText(listItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(id);
                        if (listItem != null) {
                            // showDialog(3) leads to onPrepareDialog, which starts the lookup for
                            // pendingTrack, so pendingTrack must be set first.
                            pendingTrack = listItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    switch (groupId) {
                        case GROUP_CACHE_AUDIO:
                            if (playlist != null) {
                                AudioItem listItem = playlist.getItem(id);
                                if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {

                                    // Each PendingIntent gets a fresh request code. Intents that
                                    // differ only in extras count as equal, so reusing a code
                                    // would hand back an earlier PendingIntent with its old track
                                    // index.
                                    int requestCode = PendingIntentIds.next();
                                    Playlist playlistRef = playlist;
                                    String pendingIntentTitle = listItem.title;

                                    intent = new Intent("com.mivorio.dev704580.app771072.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", id);
                                    intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);

                                    if (playlistRef != null) {
                                        intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_ID", playlistRef.id);
                                    }

                                    intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio372675_PlaylistManager.getActionPrefix());

                                    if (pendingIntentTitle != null && !pendingIntentTitle.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev704580.app771072.extra.TITLE", pendingIntentTitle);
                                    }

                                    String filename = "Audio372675_playlist.json";
                                    Intent playlistLoadIntent = Audio372675_PlaylistManager.createLoadIntent(this, filename);

                                    PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this,
                                            PendingIntentIds.next(),
                                            playlistLoadIntent, 0);

                                    intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

                                    // The play intent is wrapped so the cache service can fire it
                                    // once the download ends. With the service bound the download
                                    // starts directly; otherwise a DOWNLOAD intent carries the URL
                                    // and the wrapped intent.
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(listItem.url, false, true, pendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", listItem.url);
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
                            break;

                        case GROUP_DOWNLOAD:
                            if (playlist != null) {
                                AudioItem listItem = playlist.getItem(id);
                                // Live streams are never downloaded, and non-downloadable tracks
                                // are skipped.
                                if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(listItem.url);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", listItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            break;

                        case GROUP_CANCEL_DOWNLOAD:
                            if (playlist != null && cacheService != null) {
                                AudioItem listItem = playlist.getItem(id);
                                if (listItem != null) {
                                    cacheService.cancelDownload(listItem.url);
                                }
                            }
                            break;

                        // Play and Stream both go through playTrack with the row position.
                        case GROUP_PLAY: {
                            playTrack(id);

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }

                        case GROUP_STREAM: {
                            playTrack(id);

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }

                        // Pause and stop act only on this list's current row, because the playback
                        // state may change between building the menu and choosing the entry.
                        case GROUP_PAUSE:
                            if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setResumeEnabled(false);
                                Intent i = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(i);
                            }
                            break;

                        case GROUP_STOP:
                            if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setResumeEnabled(false);
                                Intent i = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(i);
                            }
                            break;

                        case GROUP_RESTART:
                            if (audioService != null && playlist != null) {
                                boolean handled = false;

                                // For the track now playing, the service seeks to 0. The cache keeps
                                // no resume position, so for any other track the rows are only
                                // redrawn, which needs the cache service.
                                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
                                    audioService.retryCount = 0;
                                    audioService.setResumeEnabled(false);
                                    audioService.seekTo(0);

                                    handled = true;
                                } else {
                                    if (cacheService != null) {
                                        handled = true;
                                    }
                                }

                                if (handled) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        case GROUP_REMOVE_FROM_DEVICE:
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(id);
                                if (track != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(track.url);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", track.url);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            break;

                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the request, then asks for WRITE_EXTERNAL_STORAGE. If it is already granted, the
     * ringtone action runs at once and the stored request is cleared; otherwise the result arrives
     * in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int itemId) {

        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.
                PERMISSION_GRANTED) {
            // This is true when the user denied the permission before; a dialog then explains the
            // request, OK asks the system again, and Cancel, back or any other button drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio372675.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {

            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST_CODE:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the request code to a ringtone type and acts on pendingItemId only when the first
     * result is granted. An empty result array, which a cancelled request can give, counts as
     * denied. The pending fields are cleared for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * OK opens the system page where the user lets this package write settings. The answer comes
     * back to onActivityResult under WRITE_SETTINGS_REQUEST_CODE, not as a runtime-permission
     * result.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this package directly
                        // rather than the list of all apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app771072"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); before that the access comes from the
     * manifest at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Clears the pending lookup, then on the UI thread closes the progress dialog, composes the
     * dialog fields from the item and the stream info, and opens the info dialog. Artist, album
     * and year are always cleared here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        currentTask = null;
        pendingTrack = null;

        if (uiHandler != null) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference and handled like null. A failed
                    // stream query passes null, which takes the else branch.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Example with status 1, 12 current and 9 unique listeners, peak 40, max
                        // 100 and bitrate 128: an online line, then one line each for current and
                        // unique listeners, peak, max and bitrate, joined by the platform line
                        // separator.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No stream information: show only the static description.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataUrl(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL in lastBadHtml; onPrepareDialog uses it to skip the
     * stream query and show the stored description at once.
     */
    private boolean isNewMetadataUrl(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog runs before each
     * show. removeDialog(3) discards the progress dialog, so the next showDialog(3) creates and
     * prepares a new one.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so updateTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // restored after recreation.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending track.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Puts the track info fields into the info dialog's views while it is showing.
     */
    @Override
    void updateTrackInfoViews() {

            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when its field is non-empty, and hides all three otherwise. The title
            // always shows, with a no-title string when empty.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                /*
                 * Artist
                 */

                View divider, headingView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                /*
                 * Album
                 */

                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                /*
                 * Year
                 */

                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                /*
                 * IceCast/ShoutCast
                 */

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                /*
                 * Description
                 */

                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the last scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited to the old content height.
                            scrollView.post(new Runnable() {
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Forgets the lookup state without touching any dialog.
     */
    @Override
    void resetTrackInfo() {
        currentTask = null;
        pendingTrack = null;
    }

    /**
     * A newly prepared info dialog starts scrolled to the top.
     */
    @Override
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * For the info dialog it fills the views. For the progress dialog it starts the lookup for
     * pendingTrack: a live stream queries stream info unless its URL is in lastBadHtml, an asset
     * has its metadata read from the app's assets, and any other track goes to an ArtworkTask.
     * With no pending track the progress dialog is removed.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewMetadataUrl(trackItem.url)) {
                        pendingTrack = trackItem;
                        StreamInfoTask.DownloadListener callback = new Audio372675DownloadListener(this, trackItem);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.url);
                    } else {
                        // A live stream whose URL is in lastBadHtml skips the query, and its
                        // stored information is shown directly.
                        uiHandler.post(new Audio372675ShowInfoTask(this, trackItem));
                    }
                } else {
                    pendingTrack = trackItem;

                    TrackInfoListener callback = new Audio372675TrackInfoCallback(this, trackItem);

                    if (trackItem.isAsset()) {

                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        currentTask = assetMetadataTask;

                        try {
                            String filename = trackItem.url;
                            String folder = (playlist != null) ? playlist.folder : "Audio372675/playlist_5";
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". With a
                            // null or empty folder the uri is used alone. A restored fetch may
                            // come before the list is back, and then the screen's folder is used.
                            String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            assetMetadataTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the
                            // progress dialog closed with a toast that says so.
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio372675ErrorTask(this));
                            }

                        }
                    } else {
                        ArtworkTask artworkTask = new ArtworkTask(callback);

                        currentTask = artworkTask;
                        artworkTask.execute(trackItem.url);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the write-settings round trip is handled here. If access is now granted and a request
     * is waiting, the storage permission step follows; otherwise the request is dropped. The
     * superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; with no
     * telephony service it is treated as a phone.
     */
    private boolean isPhone() {
        boolean isPhone = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int deviceType = tm.getPhoneType();
            if (deviceType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * Checks, in order, mounted external storage, a list, a valid row, a non-live track and, for
     * the ringtone type, a phone; each failed check shows a toast, and the storage and live-stream
     * toasts name the type. On success the item, folder and type go to SetRingtoneService.
     */
    private void setRingtone(int itemId, int type) {

        if (isExternalStorageMounted()) {

            Playlist playlistRef = playlist;
            if (playlistRef != null) {

                AudioItem listItem = null;

                if (playlistRef.isValidIndex(itemId)) {
                    listItem = playlistRef.getItem(itemId);
                }

                if (listItem != null) {

                    if (listItem.type.isLiveStream()) {
                        String typeLabel = getRingtoneLabel(type);

                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_ITEM", listItem);
                        intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_FOLDER", playlistRef.folder);
                        intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getRingtoneLabel(type);

            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the callers are allowed; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {

        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /*
     * Checks if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Read-only media reports MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted.
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * expandActionView shows the refresh item's action view. Before the menu exists the request is
     * stored in startProgressWhenReady, and onCreateOptionsMenu repeats it.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the value placed in the listening_to string. Example: title "Song", album "Live",
     * artist "Band", not remote, gives "Song (Live, Band)"; a remote item adds a space and its
     * URL. An item without a title uses its URL alone, and a null item leaves the value empty.
     */
    private String buildShareText(AudioItem item) {

        String value = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses hold album, artist and year in that order, each present one
                // separated by a comma and space.
                if (hasAlbum || hasArtist || hasYear) {
                    value = title + " (";
                    if (hasAlbum) {
                        value += album;
                        if (hasArtist) {
                            value += ", " + artist;
                        }
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasArtist) {
                        value += artist;
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                } else {
                    /* let value be the title */
                    value = title;
                }

                if (item.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    value = item.url;
                }
            }
        }

        return getString(R.string.listening_to, value);
    }

    /**
     * Play hands this list to the service and asks it to play the list's current index, 0 without
     * a list. Previous and next go to the service only when it plays this list; otherwise they
     * just move this list's current index and redraw. The shuffle button toggles between the two
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;

            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
                    startService(intent);


                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * plays this list, max, progress and times come from the service and a one-second progress
     * loop starts while it plays. Otherwise everything returns to the idle look and the rows are
     * redrawn. A layout without a seek bar skips all of it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enabled = (audioService != null && isPlayingCurrentPlaylist());

            if (enabled) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view still has to be looked up, no
                    // status is set or the status is the no-track string, so an error message set
                    // by the audio receiver stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Position -1 from the service is shown as 0:00. Example: position 65000 ms
                    // with duration 180000 ms sets progress 65000 of max 180000.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags count. The service seeks only when it plays this list, while the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looked up lazily. seekBar is refreshed by every updatePlaybackUi and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Reposts itself every second while the service plays, and stops when the service stops
     * playing, when the service is gone or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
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
     * Asks the manager service to read the saved JSON list, passing the age limit in milliseconds.
     * The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts a
     * fresh expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.action.LOAD", null,
                this, Audio372675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372675_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list goes to the manager's static setter before the SAVE request starts, since the
     * intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.action.SAVE", null,
                this, Audio372675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372675_playlist.json");
        Audio372675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the service is playing the same playlist.
     */
    private void mergePlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service list does not match this screen's list, the service's current
                // track is found in the new list: first at the service's own index, then by item,
                // then by URL. Example: service at index 3 playing X, and X at index 5 in the new
                // list; index 3 fails the check, indexOf gives 5. A service playing an unrelated
                // list is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefer the service list's own current index, but only while the new list holds
                    // the service's current item at that index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * plays this screen's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean show = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on takes primaryColor; off takes secondaryColor and also resets the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    //noinspection deprecation
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    //noinspection deprecation
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    //noinspection deprecation
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS keeps the normal drawable with
     * primaryColor; OFF and any other value use secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    //noinspection deprecation
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    //noinspection deprecation
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    //noinspection deprecation
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    //noinspection deprecation
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty text shows nothing; otherwise the shared toast is created on first use and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String total) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Runs only once timeCurrentView is known, since it must be made visible again after the last
     * blink.
     */
    private void stopBlinking() {

        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Handles the manager service's replies. A loaded or expanded list replaces this screen's
     * list, takes the stored modes, is merged into the service, redrawn and cache-synced. A loaded
     * list is also saved again and the playback controls refreshed, with blinking resumed while
     * paused. NOT_LOADED starts a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out against the old list before the swap: true when a connected service
                // holds no list or the same list, and then the service also gets the new list.
                boolean isThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio372675_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    updateRecycler();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio372675_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    updateRecycler();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app771072.Audio372675.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status name must match a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING stops the refresh animation.
                String statusStr = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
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

    /**
     * Applies the audio service's broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app771072.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While the service is stopped, a text
                // arriving after a title was already shown blanks the title instead.
                String title = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and match a PlaybackState constant, or valueOf
                // throws. Playing refreshes the controls and stops blinking; Preparing shows the
                // new title and resets the position; Paused shows play and starts blinking the
                // time; Stopped resets the position and blanks a title that was shown.
                String state = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev704580.app771072.broadcast.ERROR".equals(action)) {
                // The error text takes the title's place until another title arrives.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE");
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
}
