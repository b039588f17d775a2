/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService keeps per-track download state. The playlist is either built at once from
 * resource arrays or, when it can be expanded, loaded, expanded and saved by
 * Audio372680_PlaylistManager, which hands lists over through static state and reports back
 * through local broadcasts read by PlaylistManagerReceiver. Service changes arrive through
 * AudioServiceReceiver and a once-a-second progressUpdater, and they update the seek bar, time
 * labels, title and button states. onStart binds both services and registers the receivers, and
 * onStop undoes each of these steps, so the two calls must stay paired. A long press on a row
 * opens a context menu that can show track info, set a system sound after the needed permission
 * steps, share a track or manage its cached download.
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

public class Audio372680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    private static boolean enabledByDefault = true;

    /**
     * Lower-cases the literal and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource, not from code.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372680_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Primary colour from the toolbar swatch. onToolbarSwatchReady sets it only when the swatch is
     * not -1 and paints the music controls' background with it.
     */
    private int swatchColor;

    @Override protected boolean isDetailActivity() {
        return false;
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The PlaylistCacheTask that cacheConnection starts. onStop cancels it and sets this to null,
     * and a new one runs on every later cache-service connection.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The list the adapter shows. onServiceConnected can replace it with the service's own
     * instance when both are the same playlist, and the PlaylistManagerReceiver replaces it with
     * the manager's result on load or expand.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private PlaylistLoader playlistLoader;
    /**
     * True between cacheConnection's onServiceConnected and either its onServiceDisconnected or
     * onStop's unbind; onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back: track
     * info dialog content and scroll, a pending info fetch, the refresh animation request, whether
     * the refresh item is needed, whether the playlist is expandable and the status text. Save and
     * restore must use the same key for each value.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * -1 until onCreate fills it from ColorUtils. Its display name becomes the fallback text for
     * sharing when no track text can be built.
     */
    int accentColor = -1;

    /**
     * Ids for the Activity's managed dialogs; onCreateDialog and onPrepareDialog switch on them
     * and showDialog/removeDialog pass them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The track whose info is being fetched. A non-null value is saved as a Parcelable, and
     * onCreate takes its presence as proof that a fetch was under way before recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated in onCreateDialog for the track info dialog; updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's description. It is saved and restored across
     * recreation and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first, because it sets up the window that findViewById searches
        // below.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372680_activity_title);

        // The music controls come from a ViewStub; once inflated, the stub is gone from the
        // hierarchy, so a later lookup of this id finds the inflated layout or nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because setControlsPlaying toggles them often. Every
        // control button sends its clicks to onClick, which switches on the view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Not null-checked, so the layout must contain this RecyclerView. Fixed size tells
        // RecyclerView that adapter changes do not change its own size, which lets it skip a full
        // layout pass.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only once per instance; the -1 sentinel marks it as unset.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // These record whether the info dialog was open or a fetch was running before recreation.
        // Either one makes the saved-playlist load below use a max age of 0.
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {

            // Chained assignment: the field keeps the flag for later saves and the local keeps it
            // for the max-age choice below.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);

            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                wasGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is shown at once, so the title keeps its last text before
            // the service reconnects.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh start. A recreated screen has a bundle, so the autoplay request in
        // the intent is not honoured a second time.
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay request. A value of 0 or more is the track index to start once
            // both the playlist and the service are ready. A recreated screen does not play it again.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Both autoplay paths in updateAdapter and onServiceConnected check this flag, so it
        // starts cleared on every creation.
        autoStartPending = false;

        // Only load or build the playlist here when the playlist manager is idle
        boolean isLoadingOrExpanding = Audio372680_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {

            // Whether the playlist needs the manager is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio372680_track_types, R.array.Audio372680_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent to the manager as the max-age
                // extra.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || wasGettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that cannot be expanded is built at once on the main thread from the
                // resource arrays, so it appears without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio372680/playlist_8";
                // addTracks returns the builder that is then set up. Its folder matches
                // expandPlaylist's, and its id is this class's name, the same id expandPlaylist
                // uses.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio372680_track_files, R.array.Audio372680_track_titles, R.array.Audio372680_track_descriptions, R.array.Audio372680_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // The manager is busy, so no load is started here; its result arrives through
            // PlaylistManagerReceiver once onStart registers it. The expandable flag is recomputed
            // only on a fresh start, since a recreation restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio372680_track_types, R.array.Audio372680_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expanding, the refresh spinner is requested. Before the menu exists this only
            // sets startProgressWhenReady, which onCreateOptionsMenu honours later.
            if (Audio372680_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the initial colours from the toolbar theme; onToolbarSwatchReady may recolour
        // the controls later with a swatch colour.
        applyThemeColors(-1);
    }

    /**
     * A textColor of -1 means the foreground colour of the toolbar theme is used; any other
     * value is used as is. activeColor keeps its earlier value when the theme attribute is unset
     * (0).
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkStyle(this, theme));
            }
        } else {
            activeColor = textColor;
        }

        // The inactive colour falls back to the active one and is replaced only when the toolbar
        // theme attribute is set.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.isDarkStyle(this, theme), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels use the active colour.
        // Shuffle and repeat start with the inactive colour until the indicator methods tint them
        // by mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override protected void onToolbarSwatchReady(int primary, int textColor) {
        // -1 means no swatch: the background stays unchanged, but the text colours are still
        // applied, and there a textColor of -1 falls back to the theme.
        if (primary != -1) {
            swatchColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override public void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made on another screen is picked up when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while the first connection is still pending;
        // playTrackAt sets the same flag when it binds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev704580.app771072.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once; its connection syncs this list's cache states.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev704580.app771072.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so every onStart registers exactly one fresh instance.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app771072.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the idle state (no track, 0:00, controls
        // disabled); onServiceConnected calls it again with real values.
        updateSeekBar();
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist depends on the manager; a list built from resources needs
        // nothing when the screen restarts.
        if (playlistExpandable) {

            AdHelper.resume();

            // Expand again or reload from the saved file, depending on where the
            // playlist manager left off.
            PlaylistStatus status = Audio372680_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // One day in milliseconds, the same max age onCreate uses. A status other than
                    // EXPANDED or SAVED starts nothing here.
                    long maxAgeMillis = 24 * 60 * 60 * 1000;
                    loadPlaylist(maxAgeMillis);
                }
            }
        }
    }

    /**
     * Created with the object on the main thread, so it posts to the main looper; track info
     * results are posted through it, so the dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onPause() {
        super.onPause();

        // The top visible row is saved on every pause, and restoreListPosition reapplies it
        // whenever updateAdapter runs.
        saveListPosition();

        retainingInstance = false;
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onStop() {
        super.onStop();

        // A save is requested only for an expandable list and only while the manager is neither
        // saving nor expanding.
        if (playlistExpandable && !Audio372680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task checks isCancelled before each track and onPostExecute skips the redraw once
        // cancelled, so cancelling here stops it from touching the list after the screen stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again. A bind still waiting for its
        // connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped, so the next setTrackTitle and updateSeekBar look them up
        // again. progressUpdater also stops rescheduling itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request left over from before the stop
        // is dropped.
        stopRefreshAnimation();
    }

    @Override public void onDestroy() {
        // A running metadata fetch is cancelled and the pending item cleared, so no later callback
        // refers to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        // Stops the blink cycle that toggles the current time label while paused.
        blinker.stop();

        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Put only when a fetch is pending. onCreate treats the key's presence as "was getting
        // track info".
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog shows and its view exists; otherwise
        // the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to build the full playlist from the resource arrays and to save it
     * afterwards. PlaylistManagerReceiver then takes the result from getCurrentPlaylist on
     * PLAYLIST_EXPANDED and stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio372680_PlaylistManager.class);
        // The template has the same folder, modes and id as the list onCreate builds, so the
        // expanded result matches this screen's playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio372680/playlist_8";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Handed over in static state before startService, so the template is in place when the
        // manager starts its work.
        Audio372680_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PLAYLIST_MANAGER_FILES_RESID, R.array.Audio372680_track_files);
        intent.putExtra(PLAYLIST_MANAGER_TITLES_RESID, R.array.Audio372680_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RESID, R.array.Audio372680_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_TRACK_TYPES_RESID, R.array.Audio372680_track_types);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, SAVED_PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into the existing one on later
     * calls. It then restores the scroll position and, when both the playlist and the service are
     * ready, starts a pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio372680);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or a service nothing is started here. onServiceConnected checks the
        // same pending requests once the service binds.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist.
                // Example: autoPlayIndex 3 with the service paused on this same list leaves it
                // paused, but the index is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(autoPlayIndex);
                }
                // Cleared after one attempt, so later calls, such as each manager reload, never
                // start the track again.
                autoPlayIndex = -1;
            } else if (autoStartPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the flag reset below is skipped.
                return;
            }

            autoStartPending = false;
        }
    }

    @Override public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on the local list, hands the list to the service, resets its retry count,
     * turns off resume and sends the play action with the index. Without a bound service or a row
     * at that index, only the local index changes.
     */
    private void playTrackAt(int playAt) {
        if (playlist != null) {
            playlist.setCurrentIndex(playAt);
        }
        // recyclerView is not null-checked here; it is set in onCreate before any call can reach
        // this.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(playAt) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;

            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,  this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", playAt);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // When not yet bound, it binds with the same play intent and onServiceConnected
            // refreshes the controls; when bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Repeat and shuffle modes are kept as enum names in this named preferences file. The shuffle
     * mode is stored under the key "PLAYLIST_MODE".
     */
    private static final String PREF_NAME = "com.mivorio.dev704580.app771072.AudioActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, retints the indicator, stores the mode
     * synchronously with commit, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reorders the local list and redraws every row. Choosing SEQUENTIAL only
     * changes the mode field and leaves both lists in their current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list the service's list is always shuffled. Otherwise it is
                // shuffled only when hasSameOrder reports its order differs from the local list's.
                boolean isDifferent = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (isDifferent) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode falls back to OFF inside the preferences read, so it returns null only when
     * getPrefs returns null. The playlist, service and OFF fallbacks below run only in that case.
     * A stored string that is not a RepeatMode name makes valueOf throw.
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
     * Same shape as getRepeatMode: the preference default SEQUENTIAL makes the fallbacks below
     * reachable only when getPrefs returns null.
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        }
        return null;
    }

    /**
     * Uses the activity's own preferences file from getPreferences, not the one getPrefs opens.
     * Without a saved value it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example while the
            // list is empty, and it is stored as 0.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) firstCompletelyVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, firstCompletelyVisibleItem);
                    if (playlist != null) {
                        // Also stores the playlist's playback state name and current index, when a
                        // playlist exists.
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Holds the refresh item only while the menu keeps it; it is null before the menu exists and
     * when the refresh entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed. onCreateOptionsMenu honours it, and it is
     * saved in the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the menu; it is true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item always shows as an action button with the share icon;
        // when off, it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested earlier starts as soon as the refresh item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        // The radio entries are checked from the current modes: SEQUENTIAL checks "off" and any
        // other shuffle mode checks "on". Repeat maps ONE_TRACK and ALL_TRACKS to their entries
        // and everything else to "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // The share text is built in order: the service's now-playing text, unless it is empty
            // or the no_track placeholder, plus the URL of a remote current item; else the local
            // list's current item; else the accent colour's display name. Example: now-playing
            // "Song" on a remote item with url u gives listening_to("Song"), a space, then u.
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + currentTrackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                // Works only when this list is the service's list and its current index is valid;
                // otherwise a toast is shown.
                if (isCurrentPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first, so the updateAdapter call after PLAYLIST_EXPANDED
                // scrolls back to it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them. The repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service's list is the same playlist as this one, whatever the playback
     * state: a paused or stopped service also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and the action as its group id;
        // onContextItemSelected reads both back. The ringtone entry also needs a device with
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(
                        MENU_GROUP_SHOW_TRACK_INFO,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(
                        MENU_GROUP_SET_RINGTONE,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        MENU_GROUP_SET_NOTIFICATION_SOUND,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                        MENU_GROUP_SET_ALARM_SOUND,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        MENU_GROUP_SHARE_TRACK_INFO,
                        position, 0,
                        R.string.audio_context_menu_share);
            }
            if (track != null) {
                addCacheEntries(menu, position, track);
            }
        }
    }

    /**
     * Offers what applies to the track's cache state: download (and play) a remote file that is
     * not kept, cancel its download, play the kept copy or stream the file, pause, stop or
     * restart the current track, and delete the kept copy.
     */
    private void addCacheEntries(ContextMenu menu, int position, AudioItem track) {
        // current holds only when this list is the service's, this row is its current index and
        // playback is not stopped.
        boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped();
        if (track.isDownloadable()) {
            // Without a bound cache service the state counts as NONE and nothing counts as cached.
            CacheItem.CacheState state = cacheService != null ? cacheService.getItem(track.url).state : CacheItem.CacheState.NONE;
            boolean cached = cacheService != null && cacheService.has(track.url);
            // While the file is queued or downloading, only a cancel entry is offered. When it is
            // neither cached nor downloading and downloads are allowed, both download entries
            // appear.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                if (cacheService != null) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (!cached && CacheSettings.canDownload()) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            // A row that is not current gets play when a copy is kept and stream otherwise. Rows
            // that cannot be downloaded get only the pause, stop and restart entries, and only
            // when current.
            if (!current) {
                if (cached) {
                    menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
            }
            if (cached) {
                menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        if (current) {
            if (audioService.isPlaying()) {
                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by onCreateItemContextMenu; -1 belongs to no
        // row entry and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Only records the item. showDialog then runs onPrepareDialog, which
                        // starts the actual fetch.
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Two gates in order: on Android M and later the app needs write-settings
                    // access, then the storage permission. The request code 1, 2 or 3 also serves
                    // as the pending sound type.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE_TRACK_INFO:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = getListeningToText(track);
                            // The text is built from the selected row, not from what is playing.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            intent.setType("text/plain");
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
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        // Live streams cannot be downloaded, so the action silently does nothing
                        // for them.
                        if (!selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents compare
                            // intents without their extras, so with an equal request code and
                            // flags 0, getService would return an earlier one with its old index
                            // and title.
                            int requestCode = PendingIntentIds.next();
                            Playlist currentList = playlist;
                            String trackTitle = selectedItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev704580.app771072.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_ID", currentList.id);
                            }
                            // The play intent names the playlist and the manager prefix, and it
                            // carries a nested PendingIntent that starts the manager's load intent
                            // for the saved playlist file.
                            playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_MANAGER_PREFIX", Audio372680_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev704580.app771072.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio372680_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);

                            playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

                            PendingIntent playPI = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (playPI != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes by startService as a DOWNLOAD intent with the url,
                                // the autoplay flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.url, false, true, playPI);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", selectedItem.url);
                                    serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT", playPI);
                                    startService(serviceIntent);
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
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            // Plain download with autoplay off; live streams are skipped, as
                            // above.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", selectedItem.url);
                                serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
                // The play and stream entries run the same playTrackAt; they differ only in the
                // label addCacheEntries chose.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_STREAM:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Acts only when the row is the current track of the list the service plays.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    // For the current track, restart seeks the live player to 0. The cache keeps
                    // no saved position, so for any other track the rows are only redrawn, which
                    // requires the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        positionReset = true;
                    } else if (cacheService != null) {
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // Without a bound service the deletion is requested by startService
                            // with a DELETE intent.
                            cacheService.deleteCachedFile(selectedItem.url);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev704580.app771072.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", selectedItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guards let nothing happen.
        return true;
    }

    /**
     * These remember a sound request across the rationale dialog, the system permission prompt and
     * the settings screen. -1 means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Needs WRITE_EXTERNAL_STORAGE. When it is missing, the request code is the sound type so
     * onRequestPermissionsResult can map it back. When it is held, the type maps to the
     * RingtoneManager constant and the sound is set at once.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says the user denied the
            // permission before; its positive button starts the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio372680.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults is handled like a denial. The pending request is cleared after every
     * request code, including those passed to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do the task we needed to do
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do the task we needed to do
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do the task we needed to do
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen where the user grants this package write-settings access. The answer
     * comes back in onActivityResult with PERMISSION_REQUEST_SYSTEM_SETTING.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app771072"));
                                startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTING);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 no runtime check exists, so write access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Filled by showTrackInfo, saved and restored through the bundle, and shown by
     * updateTrackInfoViews, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataTask trackInfoTask;
    /**
     * Only compared in isNewHtml. volatile makes a write on one thread visible to readers on
     * another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared at once, so the fetch no longer counts as pending; the dialog work is posted to
        // the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty result is detected by identity with StreamInfo.empty(). Example:
                    // title "Radio" and song "Tune" give "Radio", two line separators, then
                    // "Tune".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate; any non-zero status counts as online.
                        trackInfoShoutcast =
                                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each newly fetched track opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Clears the pending fetch without touching the dialogs.
     */
    @Override void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    @Override void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog runs before each
     * showing. That is why the content is filled there and why removeDialog is needed to get a
     * fresh dialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // reopen the dialog.
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; removing the dialog makes the next
                        // showDialog build a new progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null url new, and a null url is never new.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Puts the track info fields into the info dialog's views while it is showing.
     */
    @Override void updateTrackInfoViews() {
            // The title is always shown, with a placeholder when empty. Artist, album, year,
            // stream stats and description each show their heading, divider and text only when
            // their string is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the new text is laid out. It is
                        // restored only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Starts the fetch each time the progress dialog is about to show. Live streams go to
     * StreamInfoTask when the url is new and to TrackInfoResetTask otherwise. Other tracks get
     * AssetMetadataTask for bundled assets and ArtworkTask for the rest.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener listener = new TrackInfoDownloadListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                    } else {
                        handler.post(new TrackInfoResetTask(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoShowHandler(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String folder = playlist.folder;
                            String assetPath = item.url;
                            // Example: folder "Audio372680/playlist_8" and url "a.mp3" open the
                            // asset "Audio372680/playlist_8/a.mp3"; an empty folder leaves the url
                            // as is.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this));
                            }
                        }
                    } else {
                        ArtworkTask artworkTask = new ArtworkTask(listener);
                        trackInfoTask = artworkTask;
                        artworkTask.execute(item.url);
                    }
                }
            } else {
                // Without an item, for example after a recreation that restored no pending fetch,
                // the progress dialog is removed once this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access now granted, a pending request goes on
        // to the storage permission step; without it, the request is dropped.
        if (requestCode == PERMISSION_REQUEST_SYSTEM_SETTING) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as telephony being available; only a reported
        // PHONE_TYPE_NONE makes this false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SetRingtoneReceiver ringtoneReceiver;


    /**
     * In order, it checks mounted storage, a playlist, a valid index, a track that is not a live
     * stream and, for ringtones only, telephony. Each failed check shows a toast and stops. Then
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String mes = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, mes, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mes = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, mes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only or removed storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title with album, artist and year in brackets, joined by commas, then a space and
     * the url for remote tracks. With no title it uses the url alone, and a null track gives an
     * empty info. Example: title "T", album "A", year "Y" gives "T (A, Y)". The result always
     * passes through the listening_to format.
     */
    private String getListeningToText(AudioItem track) {
        String info = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false, hasArtist = false, hasYear = false;

                String album = track.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                String artist = track.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                String year = track.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                info = title;

                if (track.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += track.url;
                }
            } else {
                String uri = track.url;
                if (uri != null && uri.length() > 0) {
                    info = track.url;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Keys in the activity's own preferences file, written by saveListPosition; listIndex is read
     * back by restoreListPosition.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    @Override public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The local list is handed to the service before playing, so play starts
                        // this screen's current index; with no playlist the index is 0.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, it moves to the previous track itself.
                    // Otherwise only the local current index moves and the rows redraw; nothing
                    // starts playing.
                    if (isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press cycles the mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                    // ALL_TRACKS back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. Controls are live only
     * when the service plays this list; otherwise the bar is disabled and the screen shows the
     * idle state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration in the same unit as
                    // getCurrentPosition, so progress can be set straight from a position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status exists or the status is the no_track placeholder, so an error message
                    // set earlier stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A getCurrentPosition or getDuration result of -1 means unknown and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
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

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling that progressUpdater continues while
                        // playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks the service only while
                // this list plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null in this branch, since the enclosing check requires it.
                setControlsPlaying(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setControlsPlaying(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                // Redraws every row, so per-row playing marks are cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One file shared by load, save, expand and the load intent sent with download-and-play.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio372680_playlist.json";

    /**
     * The manager reports back by broadcast: PlaylistManagerReceiver adopts the list on
     * PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.action.LOAD", null, this, Audio372680_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, SAVED_PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_MAX_AGE, maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.action.SAVE", null, this, Audio372680_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, SAVED_PLAYLIST_FILENAME);
        // The list to save is handed over in static state before startService.
        Audio372680_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Extra keys shared with the playlist manager; each name must match the key the manager reads.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_MANAGER_MAX_AGE = "com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_FILES_RESID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID";

    private static final String PLAYLIST_MANAGER_TITLES_RESID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID";

    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RESID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String PLAYLIST_MANAGER_TRACK_TYPES_RESID = "com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intent extras read in onCreate; the autoplay value is a track index, with -1 meaning none.
     */
    private static final String EXTRA_AUTOPLAY = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * -1 means no request. updateAdapter or onServiceConnected, whichever runs with both playlist
     * and service ready, consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    private boolean autoStartPending;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound follows the playback connection's callbacks; serviceBinding covers the time
     * from bindService to onServiceConnected. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    private LocalBroadcastManager broadcastManager;
    /**
     * The next visibility the blink runnable applies to the current time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Context menu group ids; onContextItemSelected switches on them, while the item id carries
     * the row position.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_TRACK_INFO = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Request codes 1 to 3 serve as both permission request codes and pending sound types; 50
     * marks the return from the write-settings screen in onActivityResult.
     */
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private final static int PERMISSION_REQUEST_SYSTEM_SETTING = 50;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service whose get() can return null, which is
            // why audioService is null-checked below.
            audioService = (AudioService)(binder.serviceReference.get());
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, gets the local list. For the same
                // playlist, the screen adopts the service's instance, so both share one object and
                // the adapter shows it. A different playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // updateAdapter skips autoplay while no service is bound, so the pending requests
                // are served here, and each is cleared after one try.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Sets the general cache file, merges this screen's own cache file into it, and starts
            // PlaylistCacheTask to reconcile the rows' cache states.
            cacheService = (AudioCacheService)(binder.serviceReference.get());
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio372680_cache.dat");
            // The cache states of this list's tracks are brought up to date with the files and
            // with playback.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio372680.this;
            cacheTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * While playback is paused, each tick flips the current time label between visible and
     * invisible; resetBlinker stops the cycle and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every second while the service plays and stops on its own when playback
     * stops or onStop clears seekBar. A position of -1 shows 0:00, and SeekBar clamps the -1
     * progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
     * several toasts.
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
    private Toast toast = null;

    /**
     * The time views are looked up once and cached in fields.
     */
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

    private void setTrackTitle(String title) {
        // The text is recorded before the view lookup, so it is saved and compared even while the
        // view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and updateSeekBar and the
     * receiver compare it with the no_track placeholder.
     */
    private String statusText;

    private void setControlsPlaying(boolean isPlaying) {
        // Pause shows only when the service plays this list; otherwise play shows. Exactly one of
        // the two is visible whenever both views exist.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the active colour. Any other mode sets the shuffle drawable
     * again and tints it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour; OFF shows the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void resetBlinker() {
        // Does nothing until the current time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The file name is relative to the cache service's directory; without the service, or with a
     * null or empty name, the result is false.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the new playlist to the service, keeping the playing track selected when the service already plays it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verifyState();
                // When the service's list does not match, the new list is handed over only if it
                // is the same playlist by isSamePlaylist. Otherwise the method returns before
                // setPlaylist, and the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by url. Example: the playing item at index 4 of the old
                    // list, found at 2 in the new one, makes 2 the new current index.
                    int playIndex = serviceList.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playIndex = newPlaylist.indexOf(serviceItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOf(serviceItem.url);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index not found (-1) is not applied, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // Whenever the service had a list, its playback state is copied onto the new list
                // before the hand-over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Colours used by applyThemeColors and the indicator methods. They keep these starting values
     * when no text colour is given and the toolbar theme attribute is unset.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service's list is this screen's playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the service's title, switches to the pause button and resets
                    // the bar to 0:00. Playing restarts polling through updateSeekBar. Paused
                    // starts blinking. Stopped resets the bar, the time and the buttons.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setControlsPlaying(true);

                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        updateSeekBar();

                        setControlsPlaying(true);

                        resetBlinker();
                        break;
                    case Paused:

                        setControlsPlaying(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setControlsPlaying(false);
                        resetBlinker();

                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Runs after every state change, so row marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app771072.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // non-placeholder title is blanked instead of taking the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app771072.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text.
                String msg = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when a bound service has no
                // list or holds the same playlist as the old local list.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's list replaces the local one but keeps the modes currently stored
                // in preferences.
                Playlist newPlaylist = Audio372680_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Also refreshes the adapter and serves any pending autoplay now that the list
                    // exists.
                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the full list is built from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without the extra save, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio372680_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops after any PLAYLIST_EXPANDED, including one that gives no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app771072.Audio372680.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread, reading the activity's fields and calling the cache service from
     * there. It brings each track's cache flag and state up to date with the files on disk and
     * with what the service plays, and returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio372680 activity;

        @Override protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A placeholder item when another list plays; isCurrentTrack is only ever
                    // acted on together with isCurrentPlaylist.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.has(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A track flagged cached loses the flag when caching is off or
                                    // its file is gone. Example: a deleted file gives
                                    // setFlag(false) and updated = true, so the rows redraw.
                                    if (!(downloadEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // never for live streams.
                                if (autodownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states are set.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.has(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged track with its file still present needs nothing
                                    // more and goes to the next track.
                                    if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName)) continue;
                                    activity.cacheService.setFlag(uri, false);
                                    updated = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The rows are redrawn on the main thread only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled() {
        }

    }

}
