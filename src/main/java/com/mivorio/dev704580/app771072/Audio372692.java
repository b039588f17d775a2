/*
 * Shows one audio playlist in a RecyclerView above a control strip, and drives playback through a
 * bound AudioService, with per-track caching through a bound AudioCacheService. The list is built
 * straight from resource arrays or, when expandable, loaded and expanded by
 * Audio372692_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so service state reaches the screen mostly between those two calls.
 * AudioServiceReceiver updates the strip only while the service holds this list. Track context
 * menus set sounds after permission steps, share, show track info dialogs and run cache actions.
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

public class Audio372692 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener
{
   /**
    * One checker is shared by every instance. isParentReachable asks it with the key "material",
    * and getParentClassNamesArray supplies class names from a string array resource.
    */
   private static MivorioActivity.ParentChecker featureChecker = new MivorioActivity.ParentChecker();
   private static boolean enabledByDefault = true;

   @Override
   protected boolean isParentReachable()
   {
      return featureChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Colour passed to ColorUtils.getDisplayName for the share fallback text. -1 means it is not
    * resolved yet, and onCreate fills it from ColorUtils.getAccentColor only in that case.
    */
   int accentColor = -1;
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once a playlist and a service are both present.
    * onServiceConnected and refreshPlaylistView clear it after acting, so it plays at most once.
    */
   private boolean playFirstPending;
   /**
    * Track requested by the launching intent, or -1. Whichever of onServiceConnected and
    * refreshPlaylistView first sees both a playlist and a service uses it up and sets it back to
    * -1.
    */
   private int autoPlayTrack = -1;

   private int rotation = -1;

   /**
    * True while the track info dialog (id 2) is meant to be up. showTrackInfo sets it, the
    * dialog's OK and cancel clear it, and it survives recreation through the saved state.
    */
   boolean showingTrackInfo;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Track whose info is being fetched. Context group 6 sets it before showDialog(3),
    * onPrepareDialog reads it to start the fetch, and showTrackInfo, resetTrackInfo and a cancel
    * clear it. It is saved as "GettingTrackInfo", so a recreated screen treats the fetch as still
    * under way.
    */
   AudioItem pendingItem;
   /**
    * The fetch started by onPrepareDialog for dialog 3. It is kept so onDestroy and the progress
    * dialog's cancel listener can cancel it.
    */
   MetadataTask infoTask;
   /**
    * Declared volatile, so a write from one thread is visible to reads on another without locking.
    * It is saved and restored under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the view
    * while the dialog shows, and updateTrackInfoViews scrolls back to it. showTrackInfo and
    * prepareTrackInfoDialog reset it to 0 for a new track.
    */
   int trackInfoScrollY;
   private View trackInfoView;

   private MenuItem refreshMenuItem;
   /**
    * Set when expandRefreshAction runs before the options menu exists. onCreateOptionsMenu then
    * expands the refresh item once it has found it, and the flag is saved across recreation.
    */
   private boolean startProgressPending;
   /**
    * True for an expandable playlist. onCreateOptionsMenu keeps the refresh item only while this
    * is set.
    */
   private boolean needRefresh;

   /**
    * The list this screen shows. onServiceConnected can replace it with the service's own
    * instance, and PlaylistManagerReceiver with the manager's loaded list; in both cases the
    * adapter is then pointed at the new object.
    */
   private Playlist playlist;
   private PlaylistLoader cacheListener;

   /**
    * Taken from the binder's serviceReference and possibly null, so most uses check it first.
    * onStop unbinds without clearing it; only onDestroy sets it to null.
    */
   private AudioService audioService;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
    * restored, and compared with the no_track string to tell the placeholder from a real title.
    */
   private String statusText;

   /**
    * Swatch colour from onToolbarSwatchReady, painted behind the music controls strip.
    */
   private int toolbarSwatch;
   /**
    * Tint for play, pause, previous, next and the time and title texts. applyColors replaces it,
    * either from the theme or from the colour that comes with the swatch.
    */
   private int toolbarColor = 0xDFFFFFFF;
   /**
    * Tint for the shuffle and repeat indicators while their mode is off. applyColors derives it
    * from toolbarColor through ThemeUtils.getSecondaryControlColor.
    */
   private int controlsColor = 0xDFFFFFFF;

   private LocalBroadcastManager broadcastManager;
   /**
    * Created on first use by showToast and then reused, so a new message replaces the text of the
    * same toast instead of creating another one.
    */
   private Toast toast = null;

   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private CacheSyncTask cacheTask;
   /**
    * serviceBound is set by onServiceConnected. bindingInProgress is set when bindService is
    * called, so onStart does not bind a second time before the connection arrives. onStop unbinds
    * when either flag is set and clears both.
    */
   private boolean serviceBound = false;
   private boolean bindingInProgress = false;
   /**
    * These four flags decide which entries onCreateItemContextMenu offers for groups 1 to 4, and
    * onContextItemSelected checks them again before acting. The ringtone entry also needs
    * hasCellularRadio.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareActionShown = true;
   /**
    * Flipped on each run of progressBlinker. True means the next run shows the current time; false
    * means it hides it.
    */
   private boolean blinkState = false;
   /**
    * Created with no looper argument, so it posts to the looper of the thread that builds the
    * activity, which is the main thread. showTrackInfo and onPrepareDialog use it to move dialog
    * work onto that thread.
    */
   private final Handler handler = new Handler();
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * These two carry a sound request across the permission steps: the code (1 ringtone, 2
    * notification, 3 alarm, matching the context groups) and the track index. -1 in either means
    * nothing is pending, and every path that ends the request resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   /**
    * Connection for AudioService. It reconciles this screen's playlist with the one the service
    * holds, and starts any play request that was waiting for the service.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         // serviceReference.get() may yield null even on a successful connect. Every use below checks
         // audioService first.
         audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
         // set the connection state
         serviceBound = true;
         // Runs before the playlist hand-over below, so the strip reflects what the service
         // already holds. With no service it shows the idle state.
         refreshPlaybackUi();
         // A session paused on this list gets the blinking elapsed time again, since the blinker
         // was not running while the screen was away.
         if (audioService != null)
         {
            if (isCurrentPlaylistPlaying())
            {
               if (audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (progressBlinker != null)
                  {
                     progressBlinker.start();
                  }
               }
            }
         }
         // Hand-over: a service with no tracks takes this playlist. A service already on the same
         // playlist is kept, and its instance is adopted here so index and state changes are seen
         // by both. A service on some other list is left as it is, unless a pending play request
         // below replaces it.
         if (playlist != null)
         {
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
                  audioService.setResumeEnabled(false);
               }
               else
               {
                  if (playlist.isSamePlaylist(servicePlaylist))
                  {
                     // From here the field refers to the object the service returned, and the
                     // adapter is switched to it so the rows show the service's current track.
                     playlist = servicePlaylist;
                     audioService.retryCount = 0;
                     audioService.setResumeEnabled(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               // As in refreshPlaylistView, an AutoPlayTrack is used up without playing when a
               // session is already playing or paused on this list.
               if ((autoPlayTrack >= 0) && !(audioService.isStopped() ||
                     (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))))
               {
                  autoPlayTrack = -1;
                  playFirstPending = false;
               }
               // Worked case: the intent asked for track 3 and the service is stopped, so track 3
               // plays and autoPlayTrack returns to -1. Had the service been paused on this list,
               // the step above would already have reset it, and nothing would play.
               if (autoPlayTrack >= 0)
               {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  playFirstPending = false;
               }
               else if (playFirstPending)
               {
                  playTrack(0);
                  playFirstPending = false;
               }
            }
         }
         // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
         // to the service's modes now that the service is known.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      // Only the flag changes. audioService keeps its last value until onDestroy.
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };

   /**
    * Connection for AudioCacheService. On connect it loads the cache data and starts a
    * CacheSyncTask that refreshes the cache states of this list's tracks.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
         // set the connection state
         cacheBound = true;
         // On every connect, "audio_cache.dat" is made the current file before
         // "Audio372692_cache.dat" is loaded and merged, in that order.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.loadAndMerge("Audio372692_cache.dat");
         // The cache states of this list's tracks are brought up to date with the files and with
         // playback.
         cacheTask = new CacheSyncTask();
         // The task reads playlist, cacheService and audioService through this field from its
         // background thread, so the field must be set before execute. onStop cancels the task.
         cacheTask.activity = Audio372692.this;
         cacheTask.execute();
      }

      public void onServiceDisconnected(ComponentName className)
      {
         // cacheService keeps its last value; the flag alone tells onStart to bind again.
         cacheBound = false;
         cacheListener = null;
      }
   };

   /**
    * While started, each run toggles currentTimeView between visible and invisible, so the elapsed
    * time flashes during a pause. It is started on Paused and stopped by stopTimeBlink and
    * onDestroy.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
   {
      public void run()
      {
         // The view is known only after setCurrentTime has looked it up. Until then a run does
         // nothing and blinkState is not flipped.
         if (currentTimeView != null)
         {
            if (blinkState)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkState = !blinkState;
         }
      }
   });

   /**
    * Moves the seek bar and elapsed time once a second. A position of -1 means the service has
    * none and is shown as 0:00; ProgressBar clamps the negative progress into its range. The
    * runnable reposts itself only while the service is playing, so a pause or stop ends the cycle.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
               {
                  // 1000L is the delay in milliseconds. refreshPlaybackUi starts the first run the
                  // same way.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle bundle)
   {
      // Builds the controls, restores saved fields, then either starts a playlist load or builds
      // the playlist at once. The service connection comes later, in onStart, so play requests
      // read here wait in autoPlayTrack.
      super.onCreate(bundle);

      // Must exist before onStart registers the receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio372692_activity_title);

      // The controls stub is optional in the layout. When present it is inflated once here, and
      // the control lookups below find the inflated views.
      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         musicControls.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking one
         // from the stub.
         musicControls.setInflatedId(View.NO_ID);

         View view = musicControls.inflate();
         if (view == null)
         {
            musicControls.setVisibility(View.GONE);
         }
      }

      // Both buttons are cached in fields. updatePlayPauseButtons looks them up the same way if
      // they are still null.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
      {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
      {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler, which is used without a null check here and in
      // several methods below. A fixed size lets RecyclerView skip re-measuring itself when rows
      // change.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (accentColor == -1)
      {
         accentColor = ColorUtils.getAccentColor(this);
      }

      // true when track info was showing or still being fetched
      boolean showInfo = false;
      // Restores what onSaveInstanceState wrote; the keys must stay equal on both sides.
      if (bundle != null)
      {
         // showInfo also becomes true when a fetch was under way, even if the dialog was not yet
         // showing. It later forces a load limit of 0.
         showInfo = bundle.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showInfo;
         lastBadHtml = bundle.getString("LastBad7Html");
         pendingItem = bundle.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            showInfo = true;
         }
         trackTitle = bundle.getString("TrackInfoTitle");
         trackAlbum = bundle.getString("TrackInfoAlbum");
         trackArtist = bundle.getString("TrackInfoArtist");
         trackYear = bundle.getString("TrackInfoYear");
         trackShoutcast = bundle.getString("TrackInfoShoutcast");
         trackDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         if (statusText != null)
         {
            // The restored title is shown straight away, before the service connects and
            // refreshPlaybackUi may replace it.
            setTrackTitle(statusText);
         }
         startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
         needRefresh = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // Intent extras are read only on a fresh start, so a recreated screen keeps autoPlayTrack at
      // -1.
      if ((intent != null) && (bundle == null))
      {
         // -1 means no track was requested. A valid index plays once both the playlist and the
         // service are available. A recreated screen does not play it again.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Load the saved playlist if it can be expanded, else build it from the resources
      playFirstPending = false;
      // When the manager is already loading or expanding, no new request is sent. The screen only
      // works out whether refresh applies and shows progress for an expansion; the result arrives
      // by broadcast.
      if (!Audio372692_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio372692_track_types, R.array.Audio372692_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            // Maximum age of the saved playlist file: 86400000 ms = 24 × 60 × 60 × 1000, which is
            // one day. It is passed with the manager's LOAD request.
            long maxAgeMillis = 86400000L;
            // With track info showing or being fetched, the limit drops to 0 ms.
            if (showingTrackInfo || showInfo)
            {
               maxAgeMillis = 0;
            }
            requestPlaylistLoad(maxAgeMillis);
         }
         else
         {
            // A non-expandable list is built here from four parallel resource arrays (files,
            // titles, descriptions, types) with the stored shuffle and repeat modes. The class
            // name serves as its id.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.folder = "Audio372692/playlist_13";
            builder = builder.addTracks(this, R.array.Audio372692_track_files, R.array.Audio372692_track_titles, R.array.Audio372692_track_descriptions, R.array.Audio372692_track_types);
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = getClass().getName();
            playlist = builder.build();
            // Creates the adapter. Any requested track waits for the service unless audioService
            // is already set.
            refreshPlaylistView();
         }
      }
      else
      {
         // A recreated screen keeps the expandable and refresh flags it restored; a fresh one
         // derives them here.
         if (bundle == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio372692_track_types, R.array.Audio372692_track_files);
            needRefresh = playlistExpandable;
         }
         if (Audio372692_PlaylistManager.isExpanding(this))
         {
            expandRefreshAction();
         }
      }

      // The volume keys adjust the music stream while this screen has focus.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, contentAdLayout);

      // The display rotation is recorded once per creation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }

      // Theme colours come first; onToolbarSwatchReady recolours once the swatch is known.
      applyColors(-1);
   }

   // -1 picks the colour from the toolbar theme
   private void applyColors(int toolbarColorOverride)
   {
      // With -1 the colour comes from the toolbar theme's dark or light style. If no toolbar theme
      // is set, toolbarColor keeps its previous value.
      if (toolbarColorOverride == -1)
      {
         int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0)
         {
            toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkStyle(this, toolbarThemeId));
         }
      }
      else
      {
         toolbarColor = toolbarColorOverride;
      }

      // controlsColor starts equal to toolbarColor and is replaced by the theme's secondary
      // control colour when a toolbar theme exists.
      controlsColor = toolbarColor;
      int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
         controlsColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.isDarkStyle(this, toolbarThemeId), toolbarColor);
      }

      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null)
      {
         // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
         playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null)
      {
         pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
      if (trackTitleTextView != null)
      {
         trackTitleTextView.setTextColor(toolbarColor);
      }

      TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
      if (currentTimeTextView != null)
      {
         currentTimeTextView.setTextColor(toolbarColor);
      }

      ImageView prevImage = (ImageView) findViewById(R.id.prev);
      if (prevImage != null)
      {
         prevImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = (ImageView) findViewById(R.id.next);
      if (nextImage != null)
      {
         nextImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      // The indicators take controlsColor here whatever their mode. updateShuffleIndicator and
      // updateRepeatIndicator set the mode-specific tint.
      ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null)
      {
         shuffleImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null)
      {
         repeatImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
      if (totalTimeTextView != null)
      {
         totalTimeTextView.setTextColor(toolbarColor);
      }
   }

   /**
    * Called with the swatch picked for the toolbar. A swatch of -1 leaves the strip background
    * unchanged. The toolbar colour is passed on to applyColors, where -1 again means the theme
    * colour.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
   {
      if (swatchColor != -1)
      {
         toolbarSwatch = swatchColor;

         LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlLayout != null)
         {
            musicControlLayout.setBackgroundColor(toolbarSwatch);
         }
      }

      applyColors(toolbarColor);
   }

   /**
    * Worked value: "Audio".toLowerCase() is "audio", so the key is "audio_event".
    */
   private static String getEventKey()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio372692_activity_title);
   }

   /**
    * The audio_main layout supplies the ids looked up in onCreate: recycler, the music_controls
    * stub and contentAdLayout.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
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
    * Binds both services and registers the receivers. Each step is guarded, so a repeated onStart
    * without an onStop between does not bind or register twice.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound)
      {
         if (!bindingInProgress)
         {
            // Start the media playback service and bind it to this activity
            bindingInProgress = true;
            // Bound with BIND_AUTO_CREATE, so binding alone creates the service; it is not started
            // here. Player type 0 is the same value sent with play requests below.
            Intent startService = new Intent("com.mivorio.dev704580.app771072.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
      // Bind to AudioCacheService
      if (!cacheBound)
      {
         // The cache service is bound whenever cacheBound is false; its connection callback sets
         // the flag.
         bindService(new Intent("com.mivorio.dev704580.app771072.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         // Register broadcast receiver
         IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED");
         // All five service actions reach AudioServiceReceiver. TRACK_CHANGED is accepted but
         // changes nothing there.
         filter.addAction("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev704580.app771072.broadcast.ERROR");
         // LocalBroadcastManager delivers only broadcasts sent inside this process.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         // Register broadcast receiver
         IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         // Register broadcast receiver
         IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Shows the state known so far. audioService may still hold a reference kept from before
      // onStop, and onServiceConnected redraws once the new connection arrives.
      refreshPlaybackUi();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Only an expandable list is reloaded on return. Status EXPANDED starts a new expansion, SAVED
    * asks the manager for the saved file with a one-day limit, and any other status leaves the
    * current list.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdHelper.resume();
         PlaylistStatus status = Audio372692_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxAgeMillis = 86400000L;
            requestPlaylistLoad(maxAgeMillis);
         }
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // The first fully visible row is stored so refreshPlaylistView can scroll back to it.
      saveListPosition();

      retainingConfig = false;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      // A delayed ad request fills the same container that onCreate used.
      AdHelper.loadAd(this, contentAdLayout);
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // Only expandable lists are saved, and nothing is sent while the manager is already saving
      // or expanding.
      if (playlistExpandable)
      {
         if (!Audio372692_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      if (cacheTask != null)
      {
         // cancel(true) also interrupts the worker thread. The loops in doInBackground check
         // isCancelled for each track and stop.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // A bind still waiting for its connection is released too.
      if (serviceBound || bindingInProgress)
      {
         unbindService(audioConnection);
         serviceBound = false;
         bindingInProgress = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Receivers are unregistered and nulled so the next onStart registers fresh ones. Broadcasts
      // sent while the screen is stopped are not seen.
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The cached views are dropped so refreshPlaybackUi and setTrackTitle look them up again. A
      // null titleView also makes refreshPlaybackUi take the title from the service.
      titleView = null;
      seekBar = null;

      // Also clears startProgressPending, so a stopped screen does not show expansion progress
      // when its menu is rebuilt.
      collapseRefreshAction();
   }

   @Override
   public void onDestroy()
   {
      // A running fetch is cancelled so its result is not posted to a finished activity.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingItem = null;
      audioService = null;
      // Stopping the blinker ends its runs against currentTimeView.
      progressBlinker.stop();

      super.onDestroy();
   }

   private boolean retainingConfig;

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Only marks that a configuration change is retaining state; onPause clears the mark again.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Written only while a fetch is pending. onCreate treats its presence as a fetch still under
      // way.
      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is written only while the dialog shows with its view. Otherwise the key
      // is absent and onCreate restores 0.
      if (showingTrackInfo && (trackInfoView != null))
      {
         View scrollview = trackInfoView.findViewById(R.id.scrollview);
         if (scrollview != null)
         {
            trackInfoScrollY = scrollview.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the manager to rebuild the list from the resource arrays. It first stores a playlist
    * with no tracks added, carrying this screen's folder, modes and id, as the manager's current
    * playlist. It then sends the array ids and file name with save-after-expanding set. The result
    * arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372692_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.folder = "Audio372692/playlist_13";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio372692_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372692_track_files);
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372692_track_titles);
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372692_track_descriptions);
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372692_track_types);
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372692_playlist.json");
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Shows progress in the refresh item until the result broadcast collapses it.
      expandRefreshAction();
   }

   /**
    * Puts the playlist into the adapter, restores the scroll position, then handles a pending play
    * request if the service is known. A null recycler view means the layout is not ready, and
    * nothing happens.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
      {
         return;
      }

      // The first call creates the adapter with this activity as click and context-menu listener;
      // later calls only swap the playlist.
      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372692);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      if (playlist != null)
      {
         if (audioService != null)
         {
            // A requested track plays only when the service is stopped, or paused on another list.
            // Worked case: the service is paused on this same list, so the condition is false; the
            // request is dropped and the paused session is kept.
            if (autoPlayTrack >= 0)
            {
               boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() ||
                     (audioService.isPaused() && !isCurrentPlaylistPlaying))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
            }
            else if (playFirstPending)
            {
               boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() ||
                     (audioService.isPaused() && !isCurrentPlaylistPlaying))
               {
                  playTrack(0);
               }
            }
            else
            {
               // No pending request. playFirstPending is already false, so the return skips
               // nothing.
               return;
            }
            playFirstPending = false;
         }
      }
   }

   @Override
   public final void onItemClick(int trackIndex)
   {
      // Negative indices, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
      // bound, are ignored.
      if (trackIndex < 0)
      {
         return;
      }

      playTrack(trackIndex);

      getEventKey();
      getActivityTitleForAnalytics();
   }

   /**
    * Makes the index current in the local list, hands the list to the service with retries zeroed
    * and resume disabled, and starts playback with a PLAY intent. Nothing is sent when the adapter
    * has no item at that index or no service is known.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null)
      {
         item = adapter.getItem(trackIndex);
      }
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeEnabled(false);
            // startService keeps the service running on its own, beyond the binding. The index
            // travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the new now-playing
            // text.
            titleView = null;
            // When not bound, for example after onStop, the same intent is used to bind again, and
            // onServiceConnected redraws the strip.
            if (!serviceBound)
            {
               bindingInProgress = true;
               bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               refreshPlaybackUi();
            }
         }
      }
   }

   /**
    * A named preferences file for the shuffle and repeat modes. It is separate from the
    * per-activity file that getPreferences returns, which holds the list position.
    */
   private SharedPreferences getPrefs()
   {
      // Get the preferences
      return getSharedPreferences("com.mivorio.dev704580.app771072.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service, the local playlist and the indicator, then stores its name
    * under "REPEAT_MODE". A null or empty message shows no toast, which is how the options menu
    * sets modes silently.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(newRepeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = newRepeatMode;
      }
      updateRepeatIndicator(newRepeatMode);

      SharedPreferences preferences = getPrefs();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", newRepeatMode.name());
            // commit writes synchronously; its result is not checked.
            editor.commit();
         }
      }

      if ((toastMessage == null) || (toastMessage.length() <= 0))
      {
         return;
      }

      showToast(toastMessage);
   }

   /**
    * Sets the mode on the local list and on the service's list, and stores its name under
    * "PLAYLIST_MODE". Turning shuffle off only changes the mode; neither list is put back in order
    * here.
    */
   private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
            // The adapter is redrawn because the rows now come in the new order.
            recyclerView.getAdapter().notifyDataSetChanged();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist != null)
            {
               // hasSameOrder decides whether the service's list needs its own shuffle. When the
               // field holds the service's object, as after onServiceConnected adopts it, the
               // shuffle above has already reordered it.
               if (!servicePlaylist.hasSameOrder(playlist))
               {
                  servicePlaylist.shuffle();
               }
            }
            else
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(newShuffleMode);
      SharedPreferences preferences = getPrefs();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", newShuffleMode.name());
            editor.commit();
         }
      }

      if ((toastMessage == null) || (toastMessage.length() <= 0))
      {
         return;
      }

      showToast(toastMessage);
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      // Preferences win, then the local list, then the service, then OFF. loadRepeatMode returns
      // null only when getPrefs returns null, so the fallbacks run only then.
      Playlist.RepeatMode repeatMode = loadRepeatMode();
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
      // Same order as getRepeatMode, with SEQUENTIAL last. The fallbacks are reached only when
      // getPrefs returns null.
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = getPrefs();
      if (preferences != null)
      {
         // An absent key gives OFF. valueOf throws IllegalArgumentException if the stored text is
         // not an enum name, so only names written by setRepeatMode belong under this key.
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences preferences = getPrefs();
      if (preferences != null)
      {
         // An absent key gives SEQUENTIAL. As in loadRepeatMode, stored text that is not an enum
         // name makes valueOf throw.
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return shuffleMode;
   }

   private void restoreListPosition()
   {
      // Read start index from preferences
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // Index stored by saveListPosition in this activity's own preferences, or 0 when never
         // stored.
         int startIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(startIndex);
         }
      }
   }

   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION means no row is fully visible, as with an empty list, so 0 is stored
         // instead.
         if (startIndex == RecyclerView.NO_POSITION)
         {
            startIndex = 0;
         }
         // Store listIndex in preferences
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", startIndex);

               // The playback state and current index are stored alongside the scroll index, under
               // "playerState" and "currentTrack".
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
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When shareActionShown is set, the share entry is forced into the toolbar with its own
      // icon; otherwise it is removed.
      if (shareActionShown)
      {
         MenuItem shareAction = menu.findItem(R.id.share);
         if (shareAction != null)
         {
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareAction != null)
         {
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareAction.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // The refresh entry exists only for expandable lists. Keeping a reference lets
      // expandRefreshAction expand it later, and a request made before the menu existed is applied
      // now.
      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressPending)
         {
            expandRefreshAction();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu (Menu menu)
   {
      // Init the shuffle mode to match the menu item
      MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeMenuItem != null)
      {
         SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
         if (shuffleModeMenu != null)
         {
            // Any mode other than SEQUENTIAL checks the on entry.
            int checkedItemId = R.id.shuffle_mode_on;
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               checkedItemId = R.id.shuffle_mode_off;
            }
            MenuItem menuItem= shuffleModeMenu.findItem(checkedItemId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      // Init the repeat mode to match the menu item
      MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeMenuItem != null)
      {
         SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
         if (repeatModeMenu != null)
         {
            // Repeat off is checked unless the mode is ALL_TRACKS or ONE_TRACK.
            int checkedItemId = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
            case ALL_TRACKS:
               checkedItemId = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               checkedItemId = R.id.repeat_mode_single;
               break;
            default:
               break;
            }
            MenuItem menuItem = repeatModeMenu.findItem(checkedItemId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      boolean handled = false;

      switch (menuItem.getItemId())
      {
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;

      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;

      // Repeat changes need a playlist. Without one, the item falls through to the superclass.
      case R.id.repeat_mode_off:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_all:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;

      case R.id.goto_current_track:
         // Go to current track
         handled = true;
         // isCurrentPlaylistPlaying only checks that the service holds this list. A paused or
         // stopped session on it still allows the jump, as long as the current index is valid.
         if (isCurrentPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex()))
         {
            layoutManager.scrollToPosition(playlist.getCurrentIndex());
         }
         else if (handled)
         {
            // Without a current track of this list, the entry answers with the no-current-track
            // message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         break;

      case R.id.stop:
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;

      // The text comes from the service when it has a track: "listening to" plus the now-playing
      // title, unless that title is the no_track placeholder, then the URL of a remote item.
      // Without a service track, buildShareText uses the list's current item. Worked case: title
      // "Song" on a remote item gives the listening_to text for "Song", a space, then the URL.
      case R.id.share:
         String shareText = "";
         if ((audioService != null) && (audioService.hasTrack()))
         {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) &&
                  !title.equals(getString(R.string.no_track)))
            {
               shareText = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && audioItem.isRemote())
            {
               if (shareText.length() > 0)
               {
                  shareText += " ";
               }
               shareText += audioItem.url;
            }
         }
         else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
         {
            AudioItem item = playlist.getCurrentItem();
            shareText = buildShareText(item);
         }
         // Nothing was gathered, so the display name of accentColor fills the listening_to text.
         if (shareText.length() == 0)
         {
            shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, shareText);
         startActivity(intent);

         handled = true;
         break;

      case R.id.refresh:
         // Expand playlist now
         saveListPosition();
         // The scroll position is saved first, so the rebuilt list reopens at the same row when
         // refreshPlaylistView restores it.
         expandPlaylist();

         getEventKey();
         getActivityTitleForAnalytics();

         handled = true;
         break;
      }

      if (handled)
      {
         return true;
      }

      return super.onOptionsItemSelected(menuItem);
   }

   /**
    * True when the service holds the same playlist as this screen, judged by isSamePlaylist,
    * whatever its playback state: playing, paused and stopped sessions all count. Every
    * service-driven update of the strip is gated on it.
    */
   private boolean isCurrentPlaylistPlaying()
   {
      return ((audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
   {
      // The group id names the action and the item id carries the track index: 1 ringtone, 2
      // notification, 3 alarm, 4 share, 6 track info, and the cache groups 11-19 that
      // addCacheEntries offers. onContextItemSelected decodes both.
      if (playlist != null && playlist.isValidIndex(itemIndex))
      {
         // Only valid indices get a menu. A null item still gets a header and groups 1 to 4, but
         // no track info and no cache entries.
         AudioItem item = playlist.getItem(itemIndex);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry needs both the flag and a phone radio.
         if (ringtoneEnabled && hasCellularRadio())
         {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
         }
         if (item != null)
         {
            addCacheEntries(menu, itemIndex, item);
         }
      }
   }

   /**
    * Offers what applies to the track's cache state, with the groups onContextItemSelected
    * handles: 11 download and play, 12 download, 13 cancel the download, 14 play the kept copy, 15
    * stream, 16 pause, 17 stop, 18 restart the current track, 19 delete the kept copy.
    */
   private void addCacheEntries(ContextMenu menu, int itemIndex, AudioItem item)
   {
      // current needs this list in the service, this row as its current index, and a session that
      // is not stopped. isCurrentPlaylistPlaying is evaluated first, so audioService is non-null
      // when the later calls run.
      boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemIndex) && !audioService.isStopped();
      if (item.isDownloadable())
      {
         // Without a bound cache service the state reads as NONE and nothing counts as cached, so
         // only the download or stream entries can appear.
         CacheItem.CacheState state = (cacheService != null) ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
         boolean cached = (cacheService != null) && cacheService.has(item.url);
         // Worked case: a queued or downloading track with the service bound offers only cancel
         // among the download entries, plus stream when it is not the current track.
         if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
         {
            // Cancelling needs the bound cache service: group 13 has no intent fallback.
            if (cacheService != null)
            {
               menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            }
         }
         else if (!cached && CacheSettings.canDownload())
         {
            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
         }
         // Play and stream are offered for tracks other than the one the service is on. That one
         // gets pause, stop and restart below.
         if (!current)
         {
            if (cached)
            {
               menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            }
            else
            {
               menu.add(15, itemIndex, 0, R.string.audio_context_menu_stream);
            }
         }
         if (cached)
         {
            menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
         }
      }
      // Pause appears only while playing. Stop and restart appear for any current track,
      // downloadable or not.
      if (current)
      {
         if (audioService.isPlaying())
         {
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
         }
         menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
         menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // The item id carries the track index. -1 means the entry was not built by
      // onCreateItemContextMenu, and it goes to the superclass.
      final int position = menuItem.getItemId();
      if (position == -1)
      {
         return super.onContextItemSelected(menuItem);
      }

      switch (menuItem.getGroupId())
      {
      // Sound groups 1 to 3 check the write-settings permission first and the storage permission
      // second. setAsSound runs only after both are granted, which can span dialogs, the settings
      // screen and onActivityResult.
      case 1:
         if (ringtoneEnabled)
         {
            if (canWriteSettings())
            {
               ensureStoragePermission(1, position);
            }
            else
            {
               ensureWriteSettingsPermission(1, position);
            }
         }
         break;

      case 2:
         if (notificationEnabled)
         {
            if (canWriteSettings())
            {
               ensureStoragePermission(2, position);
            }
            else
            {
               ensureWriteSettingsPermission(2, position);
            }
         }
         break;

      case 3:
         if (alarmEnabled)
         {
            if (canWriteSettings())
            {
               ensureStoragePermission(3, position);
            }
            else
            {
               ensureWriteSettingsPermission(3, position);
            }
         }
         break;

      case 4:
         // Shares the chosen row's text, which may differ from what the service is playing; the
         // options-menu share uses the service's track instead.
         if (shareEnabled)
         {
            Intent intent = null;
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(position);
               if (item != null)
               {
                  String shareText = buildShareText(item);
                  if (shareText.length() == 0)
                  {
                     shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, shareText);
               }
               else
               {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
               startActivity(intent);
            }
         }
         break;

      // Track info: the item is stored and dialog 3 is shown, and onPrepareDialog for that dialog
      // starts the fetch.
      case 6:
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               pendingItem = item;
               showDialog(3);
            }
         }
         break;

      // Download and play: a PLAY intent for this row is wrapped in a PendingIntent that the cache
      // service is handed for after the download. Live streams and non-downloadable items do
      // nothing.
      case 11:
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               if (item.isDownloadable())
               {
                  if (!item.type.isLiveStream())
                  {
                     // Each PendingIntent gets its own request code from PendingIntentIds.next().
                     // With flags 0, getService hands back an existing PendingIntent whose intent
                     // matches (extras are not compared) and whose request code is equal, and
                     // keeps its old extras; a fresh code avoids that.
                     int requestCode = PendingIntentIds.next();
                     Playlist playlist = this.playlist;
                     String title = item.title;
                     Intent intent = new Intent("com.mivorio.dev704580.app771072.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", position);
                     intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
                     if (playlist != null)
                     {
                        intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_ID", playlist.id);
                     }
                     intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_MANAGER_PREFIX", Audio372692_PlaylistManager.getActionPrefix());
                     if ((title != null) && !title.isEmpty())
                     {
                        intent.putExtra("com.mivorio.dev704580.app771072.extra.TITLE", title);
                     }
                     // A load request for the saved playlist file rides along as a second
                     // PendingIntent, together with the playlist id and the manager's action
                     // prefix.
                     Intent loadIntent = Audio372692_PlaylistManager.createLoadIntent(this, "Audio372692_playlist.json");
                     PendingIntent loadPendingIntent = PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0);
                     intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                     PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                     if (pendingIntent != null)
                     {
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent with autoplay set, and startService
                        // creates the cache service if needed.
                        if (cacheService != null)
                        {
                           cacheService.startDownload(item.url, false, true, pendingIntent);
                        }
                        else
                        {
                           Intent cacheIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", item.url);
                           cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(cacheIntent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
         }
         break;

      // Download only, through the bound service or a DOWNLOAD intent with autoplay off. Live
      // streams are skipped.
      case 12:
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               if (item.isDownloadable())
               {
                  if (!item.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(item.url);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", item.url);
                        cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
            }
         }
         break;

      // Cancelling needs the bound service; without it nothing happens.
      case 13:
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               if (cacheService != null)
               {
                  cacheService.cancelDownload(item.url);
               }
            }
         }
         break;

      // Play kept copy and stream both go through playTrack; which source is used is left to the
      // service.
      case 14:
         playTrack(position);

         getEventKey();
         getActivityTitleForAnalytics();

         break;

      case 15:
         playTrack(position);

         getEventKey();
         getActivityTitleForAnalytics();

         break;

      // Pause and stop act only on this list's current track in the service, the same rule
      // addCacheEntries uses to offer them.
      case 16:
         if (audioService != null)
         {
            if ((playlist != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position))
            {
               audioService.retryCount = 0;
               audioService.setResumeEnabled(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

      case 17:
         if (audioService != null)
         {
            if ((playlist != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position))
            {
               audioService.retryCount = 0;
               audioService.setResumeEnabled(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

      case 18:
         if (audioService != null)
         {
            if (playlist != null)
            {
               boolean refreshList = false;
               // Restart from zero: the current track is sought to 0 in place. The cache keeps no
               // stored position, so any other track only redraws the list, when the cache is bound.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.retryCount = 0;
                  audioService.setResumeEnabled(false);
                  audioService.seekTo(0);
                  refreshList = true;
               }
               else if (cacheService != null)
               {
                  refreshList = true;
               }
               if (refreshList)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         break;

      // Delete goes through the bound service, or through a DELETE intent when the service is
      // unbound.
      case 19:
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               if (cacheService != null)
               {
                  cacheService.deleteCachedFile(item.url);
               }
               else
               {
                  Intent cacheIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", item.url);
                  startService(cacheIntent);
               }
            }
         }
         break;

      default:
         return super.onContextItemSelected(menuItem);
      }
      // Every group handled above reports the item as consumed, even when a guard stopped it from
      // acting.
      return true;
   }

   /**
    * First pending step for a sound. It stores the code and index, then asks for external storage
    * write permission. If that permission is already granted, it applies the sound at once and
    * clears the pending values.
    */
   private void ensureStoragePermission(final int requestCode, final int position)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = position;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the system says a rationale is due, the request waits for the user's OK in
         // showPermissionRationale. Otherwise it goes straight to the system dialog.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Uses the stored code, which equals requestCode, so
                     // onRequestPermissionsResult dispatches on the same sound type.
                     ActivityCompat.requestPermissions(Audio372692.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                     break;

                  default:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
                  }
               }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            };
            showPermissionRationale(message, onOkListener, onCancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else
      {
         // Worked case: group 2 on row 5 with storage already granted calls setAsSound(5,
         // TYPE_NOTIFICATION).
         switch (requestCode)
         {
         case 1:
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Both buttons share onOkListener, which tells them apart by which. The negative button and a
    * cancel both clear the pending request.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener)
   {
      android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
      aBuilder.setMessage(message);
      aBuilder.setPositiveButton(android.R.string.ok, onOkListener);
      aBuilder.setNegativeButton(android.R.string.cancel, onOkListener);
      aBuilder.setOnCancelListener(onCancelListener);
      aBuilder.create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // Codes 1 to 3 are the sound types stored by ensureStoragePermission. An empty grantResults,
      // which the platform gives for an interrupted request, counts as denied.
      switch (requestCode)
      {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      // The pending request ends here whether or not it was granted.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Write-settings step: it always explains first, then on OK opens the system screen for this
    * package with request code 50. onActivityResult continues from there.
    */
   private void ensureWriteSettingsPermission(final int requestCode, final int position)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = position;
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.mivorio.dev704580.app771072"));
               startActivityForResult(intent, 50);
               break;

            default:
               pendingRequestCode = -1;
               pendingItemIndex = -1;
               break;
            }
         }
      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      };
      showPermissionRationale(message, onOkListener, onCancelListener);
   }

   private boolean canWriteSettings()
   {
      // Before API 23 (M) the write-settings permission is granted at install, so true is
      // returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Fills the info fields from the item and the optional stream info, then shows dialog 2. The
    * fetch state is cleared at once, and the UI work is posted to handler, so this can be called
    * from any thread.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info)
   {
      infoTask = null;
      pendingItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(3);
               // StreamInfo.empty() is compared by reference: only that instance, or null, means
               // no stream details.
               if ((info != null) && (info != StreamInfo.empty()))
               {
                  String lineSeparator = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0)
                  {
                     // Worked case: item title "Radio" and song title "Song" give "Radio", two
                     // line separators, then "Song".
                     trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                  }
                  else
                  {
                     trackTitle = item.title;
                  }
                  // Five lines: online or offline (status 0 means offline), current and unique
                  // listeners, peak listeners, maximum listeners and bitrate.
                  trackShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator +
                        getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
                        getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
               }
               else
               {
                  trackTitle = item.title;
                  trackShoutcast = "";
               }
               // Artist, album and year are cleared each time, so their sections are hidden; only
               // the title, stream details and description can show.
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog(2) leads to onPrepareDialog, which copies these fields into the views.
               showDialog(2);
               isNewHtml(item.url);
            }
         });
      }
   }

   @Override
   void resetTrackInfo()
   {
      // Clears the fetch state without touching the dialogs.
      infoTask = null;
      pendingItem = null;
   }

   @Override
   void prepareTrackInfoDialog()
   {
      // A freshly prepared info dialog opens scrolled to the top.
      trackInfoScrollY = 0;
   }

   /**
    * lastBadHtml holds the URI of a stream whose lookup gave no info. That stream is not asked
    * again and is shown without stream details.
    */
   private boolean isNewHtml(String url)
   {
      // Worked case: with lastBadHtml equal to a stream's URL this returns false, and
      // onPrepareDialog skips the lookup. A null URL is never new either.
      return (url != null) && (!url.equals(lastBadHtml));
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Dialogs created here are managed by the activity. Each is built once and reused by later
      // showDialog calls until removeDialog drops it, and onPrepareDialog runs before every
      // showing.
      switch (id)
      {
      case 2:
         LayoutInflater inflater = LayoutInflater.from(this);
         // The view is kept so updateTrackInfoViews and onSaveInstanceState can reach its
         // children.
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
         return dialogBuilder
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Closing the dialog either way ends the showing state, so it is not reopened
                     // after recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the fetch and drops the dialog, so the next
         // request builds a new one. With no task running, the cancel does nothing more.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialog)
            {
               if (infoTask != null)
               {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  removeDialog(3);
               }
            }
         });
         return progressDialog;
      }

      return super.onCreateDialog(id);
   }

   /**
    * Puts the track info fields into the info dialog's views while it is showing.
    */
   @Override
   void updateTrackInfoViews()
   {
         // Each of the artist, album, year, stream and description sections hides its heading,
         // divider and text when its field is null or empty, and shows them otherwise. The title
         // always shows, with a placeholder when empty.
         if (showingTrackInfo && (trackInfoView != null))
         {
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (infoText != null)
            {
               if ((trackTitle == null) || (trackTitle.length() <= 0))
               {
                  infoText.setText(getString(R.string.track_has_no_title));
               }
               else
               {
                  infoText.setText(trackTitle);
               }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist == null) || (trackArtist.length() <= 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null)
               {
                  infoText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null)
               {
                  infoText.setText(trackArtist);
                  infoText.setVisibility(View.VISIBLE);
               }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum == null) || (trackAlbum.length() <= 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null)
               {
                  infoText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null)
               {
                  infoText.setText(trackAlbum);
                  infoText.setVisibility(View.VISIBLE);
               }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear == null) || (trackYear.length() <= 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null)
               {
                  infoText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null)
               {
                  infoText.setText(trackYear);
                  infoText.setVisibility(View.VISIBLE);
               }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast == null) || (trackShoutcast.length() <= 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null)
               {
                  infoText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null)
               {
                  infoText.setText(trackShoutcast);
                  infoText.setVisibility(View.VISIBLE);
               }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription == null) || (trackDescription.length() <= 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null)
               {
                  infoText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null)
               {
                  // The saved scroll is restored only when there is a description. The call is
                  // posted so it runs after the scroll view has laid out its content.
                  infoText.setText(trackDescription);
                  infoText.setVisibility(View.VISIBLE);
                  final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollview != null)
                  {
                     scrollview.post(new Runnable()
                     {
                        public void run()
                        {
                           scrollview.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
         }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 gets fresh field values on every showing.
      if (id == 2)
      {
         updateTrackInfoViews();
      }
      else if (id == 3)
      {
         // Preparing dialog 3 starts the fetch. Live streams ask for stream info, other items for
         // metadata, and the screen's helper listeners show the result.
         final AudioItem item = pendingItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               // A stream whose lookup already failed is shown straight away with no stream
               // details, without another network request.
               boolean htmlIsNew = isNewHtml(item.url);
               if (htmlIsNew)
               {
                  pendingItem = item;
                  StreamInfoTask.DownloadListener listener = new Audio372692DownloadListener(this, item);
                  StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                  infoTask = streamInfoTask;
                  streamInfoTask.execute(new String[] { item.url });
                  return;
               }
               // The display task is posted to handler, so it runs after this preparation has
               // returned.
               handler.post(new Audio372692ShowInfoTask(this, item));
            }
            else
            {
               pendingItem = item;
               TrackInfoListener listener = new Audio372692TrackInfoCallback(this, item);
               // Asset tracks are opened from the app's assets under the playlist folder. Worked
               // case: folder "Audio372692/playlist_13" and url "a.mp3" open
               // "Audio372692/playlist_13/a.mp3".
               if (item.isAsset())
               {
                  AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                  infoTask = assetTask;
                  try
                  {
                     String uri = item.url;
                     String folder = playlist.folder;
                     if ((folder != null) && !"".equals(folder))
                     {
                        uri = folder + "/" + uri;
                     }
                     // openFd works only for assets stored uncompressed. A compressed asset throws
                     // FileNotFoundException, an IOException handled below.
                     AssetFileDescriptor fd = getAssets().openFd(uri);
                     assetTask.execute(new AssetFileDescriptor[] { fd });
                  }
                  catch (IOException e)
                  {
                     // An asset that cannot be opened ends the request. The dialog is removed in a
                     // post rather than from inside its own preparation, and the user is told.
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Audio372692ErrorTask(this));
                     }
                  }
               }
               else
               {
                  // Any other track has its URL given to ArtworkTask, which reports to the same
                  // listener.
                  ArtworkTask artworkTask = new ArtworkTask(listener);
                  infoTask = artworkTask;
                  artworkTask.execute(new String[] { item.url });
               }
            }
         }
         else if (handler != null)
         {
            // With no pending item, the empty progress dialog is removed by a post.
            handler.post(new Runnable()
            {
               public void run()
               {
                  removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      // 50: returning from the write settings screen
      if (requestCode == 50)
      {
         // If write settings is now granted, the request continues to the storage step with the
         // stored code and index. If it was refused, the request ends.
         if (canWriteSettings())
         {
            if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
            {
               ensureStoragePermission(pendingRequestCode, pendingItemIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean hasCellularRadio()
   {
      // getPhoneType gives PHONE_TYPE_NONE on devices without a phone radio.
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
         {
            return false;
         }
      }
      // Assume it has a cellular radio if there is any question and allow user to set ringtone.
      return true;
   }

   /**
    * Checks, in order, that external storage is mounted, that there is a playlist, that the index
    * is valid, that the track is not a live stream and, for ringtones, that there is a phone
    * radio; each failure ends with a toast. The work itself goes to SetRingtoneService with the
    * item, the folder and the sound type, and its results come back to SetRingtoneReceiver.
    */
   private void setAsSound(int position, int ringtoneType)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
               item = playlist.getItem(position);
            }
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               }
               else
               {
                  if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeName(int ringtoneType)
   {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
         return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
         return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
         return getString(R.string.alarm_sound);
      }
      // Only the three RingtoneManager types that setAsSound uses are named; any other value
      // throws.
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
   }

   private static boolean isExternalStorageMounted()
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         return true;
      }
      return false;
   }

   /**
    * Builds "title (album, artist, year)" with absent parts left out, adds the URL for remote
    * items, and wraps the result in the listening_to string. Worked case: title "Song", no album,
    * artist "Band" and no year give "Song (Band)"; with a remote URL the result is "Song (Band) "
    * plus the URL.
    */
   private String buildShareText(AudioItem item)
   {
      String shareText = "";
      if (item != null)
      {
         String title = item.title;
         if ((title != null) && (title.length() > 0))
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The bracket is added only when at least one of album, artist and year is non-empty.
            if (hasAlbum || hasArtist || hasYear)
            {
               title += " (";
               if (hasAlbum)
               {
                  title += album;
                  if (hasArtist)
                  {
                     title += ", " + artist;
                  }
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasArtist)
               {
                  title += artist;
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  title += year;
               }
               title += ")";
            }
            boolean isRemote = item.isRemote();
            if (isRemote)
            {
               String urlToStream = item.url;
               if (title.length() > 0)
               {
                  title += " ";
               }
               title += urlToStream;
            }
            shareText = title;
         }
         else
         {
            // Without a title, a non-empty URL is used alone; with neither, an empty string is
            // wrapped.
            String urlToStream = item.url;
            if ((urlToStream != null) && (urlToStream.length() > 0))
            {
               shareText = item.url;
            }
         }
      }
      // The wrap happens on every path, including the empty one.
      shareText = getString(R.string.listening_to, shareText);
      return shareText;
   }

   @Override
   public void onClick(View viewClicked)
   {
      if (viewClicked != null)
      {
         Intent intent = null;
         int viewId = viewClicked.getId();

         // Play: the service takes this list and plays its current index, or index 0 when there is
         // no list.
         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventKey();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            // Previous and next go to the service only while it holds this list. Otherwise they
            // just move the local current index and redraw the rows, without playing anything.
            if (isCurrentPlaylistPlaying())
            {
               intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (viewId == R.id.next)
         {
            if (isCurrentPlaylistPlaying())
            {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceMode.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            // The repeat button cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to
            // OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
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
            }
         }
      }
   }

   /**
    * Expands the refresh item's action view. If the menu has not been built yet, it records the
    * request in startProgressPending for onCreateOptionsMenu.
    */
   private void expandRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressPending = false;
      }
      else
      {
         startProgressPending = true;
      }
   }

   /**
    * Collapses the refresh item if it is known, and drops any pending expansion.
    */
   private void collapseRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressPending = false;
   }

   /**
    * Looks the seek bar up again. When the service holds this list, it fills the strip from the
    * service; otherwise it resets the strip to the idle state and redraws the list.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService != null) && isCurrentPlaylistPlaying())
         {
            seekBar.setEnabled(true);
            int position = 0;
            if (audioService.hasTrack())
            {
               // The seek bar's range is the track duration, so progress values and seekTo use the
               // service's position units.
               seekBar.setMax(audioService.getDuration());
               // The title is replaced from the service only when no title view is cached, no text
               // is set, or the placeholder is showing; any other text set earlier stays.
               if ((titleView == null) ||
                     (statusText == null) ||
                     statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               position = audioService.getCurrentPosition();
               // -1 is shown as 0:00 at the start of the bar.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();

	           if (duration != -1)
	           {
	              setTotalTime(TimeFormat.format(duration));
	           }
	           else
	           {
	              setTotalTime("0:00");
	           }

	           if (audioService.isPlaying())
	           {
	              // Starts the once-a-second updater.
	              seekBar.postDelayed(progressUpdater, 1000L);
	           }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it still holds this list, and the elapsed
            // time follows the thumb either way. Moves made by setProgress have fromUser false and
            // are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        if (isCurrentPlaylistPlaying())
                        {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                     }
                  }
               }
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // The list is redrawn so rows stop showing any playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
    * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
    */
   private void requestPlaylistLoad(long maxAgeMillis)
   {
      Intent intent = new Intent("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.action.LOAD", null, this, Audio372692_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372692_playlist.json");
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.action.SAVE", null, this, Audio372692_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372692_playlist.json");
      // The intent carries only the file name, so the list must be set as the manager's current
      // playlist before the service starts.
      Audio372692_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Pause shows only while playing and while the service holds this list; play shows
      // otherwise. So when both views exist, exactly one of them is visible.
      playing = playing && isCurrentPlaylistPlaying();
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playing)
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
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         // Shuffle on keeps the current drawable and tints it with toolbarColor; shuffle off
         // resets the drawable and uses controlsColor.
         switch (shuffleMode)
         {
         case SHUFFLE:
            indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            break;

         case SEQUENTIAL:
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
         // with toolbarColor. OFF shows the plain icon in controlsColor.
         switch (repeatMode)
         {
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            break;

         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            break;

         case OFF:
         default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   private void showToast(String message)
   {
      if ((message == null) || (message.length() <= 0))
      {
         return;
      }

      if (toast == null)
      {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
         toast.setText(message);
         toast.show();
      }
   }

   private void setTotalTime(String totalTime)
   {
      // The view is looked up on first use and cached, as in the other two setters below.
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(totalTime);
      }
   }

   private void setCurrentTime(String currentTime)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(currentTime);
      }
   }

   private void setTrackTitle(String title)
   {
      // statusText is updated before the view lookup, so the saved state holds the text even when
      // no title view exists.
      statusText = title;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   private void stopTimeBlink()
   {
      if (progressBlinker != null)
      {
         // Stops only when currentTimeView is known, and leaves it visible, so a blink cut off in
         // its hidden phase does not leave the time invisible.
         if (currentTimeView != null)
         {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   // Hands the newly loaded playlist to the service, keeping its current track and state
   private void updateServicePlaylist(Playlist newPlaylist)
   {
      // A service with no list simply takes the new one. Otherwise the new list takes over the
      // service's current track and playback state. A service whose list does not match this
      // screen's and is not the same playlist as the new one is left alone.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            Playlist.verifyState();
            boolean playlistChanged = !oldPlaylist.matches(playlist);
            if (playlistChanged)
            {
               boolean sameFolderAndBaseFilename = oldPlaylist.isSamePlaylist(newPlaylist);
               if (!sameFolderAndBaseFilename)
               {
                  return;
               }

               // Different playlist, same filename (just different data)
               int oldTrackIndex = oldPlaylist.getCurrentIndex();
               // The old index is trusted only if its item is the track the service is on.
               // Otherwise the service's track is looked up in the new list, first as an item and
               // then by URL. Worked case: the service plays the track at index 4 of the old list,
               // which sits at index 6 of the new one, so the new list's current index becomes 6.
               if ((oldTrackIndex == -1) || !AudioItem.isSameTrack(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
               {
                  AudioItem track = audioService.getCurrentItem();
                  oldTrackIndex = -1;
                  if (track != null)
                  {
                     oldTrackIndex = newPlaylist.indexOf(track);
                     if (oldTrackIndex == -1)
                     {
                        oldTrackIndex = newPlaylist.indexOf(track.url);
                     }
                  }
               }
               // An index that was not found (-1) leaves the new list's current index unchanged.
               if (newPlaylist.isValidIndex(oldTrackIndex))
               {
                  newPlaylist.setCurrentIndex(oldTrackIndex);
               }
            }
            // The service's state is copied so the new list reports the same playback state.
            newPlaylist.playbackState = audioService.getState();
         }
         // Every hand-over in this class zeroes retryCount together with setPlaylist.
         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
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
    * Applies service broadcasts to the control strip and the list rows, but only while the service
    * holds this list; broadcasts for other lists are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isCurrentPlaylistPlaying())
         {
            return;
         }
         if ("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED".equals(action))
         {
            String statusString = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.STATE");
            intent.getIntExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
            // valueOf needs a valid state name: a missing extra gives NullPointerException and an
            // unknown name gives IllegalArgumentException.
            AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
            switch (status)
            {
            // Preparing: a new title from the service, the pause button shown, the blink stopped
            // and the time reset to 0:00.
            case Preparing:
               if (audioService != null)
               {
                  String title = audioService.getNowPlayingText();
                  setTrackTitle(title);
               }
               updatePlayPauseButtons(true);
               stopTimeBlink();
               if (seekBar != null)
               {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               break;

            // Paused: the play button is shown and the elapsed time starts blinking.
            case Paused:
               updatePlayPauseButtons(false);
               if (progressBlinker != null)
               {
                  progressBlinker.start();
               }
               break;

            // Stopped: the time is reset and the blink stopped. A real title is replaced by an
            // empty one, while the no_track placeholder is kept.
            case Stopped:
               if (seekBar == null)
               {
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               }
               if (seekBar != null)
               {
                  seekBar.setProgress(0);
               }
               setCurrentTime("0:00");
               updatePlayPauseButtons(false);
               stopTimeBlink();
               if ((statusText != null) &&
                     !statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle("");
               }
               break;

            // Playing: a full refresh, which also restarts the progress updater.
            case Playing:
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               stopTimeBlink();
               break;
            }
            // Rows are redrawn after every state change so the current row shows its new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED".equals(action))
         {
            // A seek position moves the bar only while a seek bar is cached; onStop drops it.
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app771072.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormat.format(seekPosition));
            }
         }
         else if ("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.NOW_PLAYING_TEXT");
            // An empty text shows the placeholder. A non-empty text after a stop is blanked unless
            // the placeholder is already up, which matches the Stopped case.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null)
               {
                  if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                  {
                     nowPlayingText = "";
                  }
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else if (!"com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED".equals(action) &&
               "com.mivorio.dev704580.app771072.broadcast.ERROR".equals(action))
         {
            // Reached only for ERROR, since TRACK_CHANGED is excluded first. A non-null message
            // replaces the title.
            String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Receives the SetRingtoneService results; neither action changes the screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Takes the manager's results. A load or expansion replaces the playlist with the manager's
    * current one, re-applies the stored modes, hands it to the service and redraws. A failed load
    * starts an expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before the field is replaced: the service is synced when it has no list or
            // holds the same playlist as the one being replaced, so a service playing another list
            // is not taken over.
            boolean syncService = true;
            if (audioService != null)
            {
               syncService = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio372692_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updateServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A loaded list is saved again straight away. The expansion branch relies on the
               // manager's save-after-expanding extra instead.
               savePlaylist();

               if (syncService && audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               // Then the strip is refreshed, and the blink resumes if the session on this list is
               // paused.
               refreshPlaybackUi();

               if (audioService != null)
               {
                  if (isCurrentPlaylistPlaying())
                  {
                     if (audioService.getState() == AudioService.PlaybackState.Paused)
                     {
                        if (progressBlinker != null)
                        {
                           progressBlinker.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved file fit the age limit, so the list is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean syncService = true;
            if (audioService != null)
            {
               syncService = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio372692_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updateServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (syncService && audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }

            // Progress ends whether or not a list came back.
            collapseRefreshAction();
         }
         else if ("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev704580.app771072.Audio372692.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status name goes through valueOf. Only ERROR_EXPANDING changes the screen, by
            // ending the refresh progress.
            String statusString = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
               case ERROR_EXPANDING:
                  collapseRefreshAction();
                  break;
               case ERROR_LOADING:
                  break;
               case ERROR_SAVING:
                  break;
               }
            }
         }
      }
   }

   /**
    * Background pass over this list's tracks that brings each cache record into line with the
    * files on disk and, when the service is known, with playback. It reads the activity's fields
    * from the worker thread through activity, and returns whether anything changed so
    * onPostExecute can redraw.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
   {
      Audio372692 activity;

      @Override
      protected final Boolean doInBackground(Object[] params)
      {
         boolean statusChanged = false;
         if ((activity.playlist != null) && (activity.cacheService != null))
         {
            boolean cacheSetting = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With a service, the pass also starts queued automatic downloads and updates the
            // playing, streaming, paused and stopped states; without one it only checks the files.
            if (activity.audioService != null)
            {
               boolean foundCurrent = false;
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service is on another list, the first clause of the check below sets
               // foundCurrent to false for every row, whatever currentTrack holds.
               AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               // Iterate through cache list and check that all items are still in playlist
               int trackCount = activity.playlist.size();
               for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
               {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null)
                  {
                     String uriString = track.url;
                     // After this statement foundCurrent is true only for the row the service is
                     // on, and only when the service holds this list; the assignment inside the
                     // condition and the reset in the body together give that result.
                     if (!isCurrentPlaylist ||
                           !(foundCurrent = track.isSameAs(currentTrack)))
                     {
                        foundCurrent = false;
                     }
                     if (activity.cacheService.has(uriString))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uriString);
                        if (cacheItem.cached)
                        {
                           // A file counts as present only with caching enabled, a non-empty file
                           // name and an existing file in the cache directory. Worked case: a
                           // cached record whose file was deleted loses its flag, and
                           // statusChanged becomes true.
                           boolean foundCacheFile = cacheSetting && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                 (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                           if (!foundCacheFile)
                           {
                              activity.cacheService.setFlag(uriString, false);
                              statusChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A DOWNLOADED record without the flag gets the flag back when the file
                           // exists, and otherwise drops to NONE; both outcomes count as a change.
                           boolean foundCacheFile = cacheSetting && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                 (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                           if (foundCacheFile)
                           {
                              activity.cacheService.setFlag(uriString, true);
                           }
                           else
                           {
                              activity.cacheService.setState(uriString, CacheItem.CacheState.NONE);
                           }
                           statusChanged = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued records are downloaded now when automatic download is on,
                        // skipping live streams and non-downloadable tracks.
                        if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (track.isDownloadable())
                           {
                              if (!track.type.isLiveStream())
                              {
                                 activity.cacheService.download(track.url);
                              }
                           }
                        }
                        else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                              !(isCurrentPlaylist && foundCurrent))
                        {
                           // A row still marked PLAYING or STREAMING that is not the service's
                           // current track is set to STOPPED.
                           activity.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                           statusChanged = true;
                        }
                     }
                     // The current row is marked STREAMING or PLAYING while playing, and PAUSED
                     // while paused; a stopped session leaves it as it is.
                     if (isCurrentPlaylist && foundCurrent)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                           }
                           statusChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                           statusChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the file checks run, and the playing states are left as
               // they are.
               int trackCount = activity.playlist.size();
               for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
               {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null)
                  {
                     String uriString = track.url;
                     if (activity.cacheService.has(uriString))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uriString);
                        if (cacheItem.cached)
                        {
                           boolean foundCacheFile = cacheSetting && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                 (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                           if (!foundCacheFile)
                           {
                              activity.cacheService.setFlag(uriString, false);
                              statusChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean foundCacheFile = cacheSetting && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                 (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                           if (foundCacheFile)
                           {
                              activity.cacheService.setFlag(uriString, true);
                           }
                           else
                           {
                              activity.cacheService.setState(uriString, CacheItem.CacheState.NONE);
                           }
                           statusChanged = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.cacheService;
         }
         return statusChanged;
      }

      @Override
      protected final void onPostExecute(Boolean result)
      {
         // A cancelled task never redraws. Otherwise the list is redrawn only if a state changed.
         if (!isCancelled())
         {
            if ((result == true) &&
                  (activity.recyclerView != null))
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }
}
