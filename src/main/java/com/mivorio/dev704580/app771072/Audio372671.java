/*
 * Shows a list of audio tracks taken from resource arrays and mirrors the playback service's state
 * in the music controls and the list rows. onCreate either builds the playlist at once or, when it
 * is expandable, asks the playlist manager service to load a saved copy; the manager replies with
 * local broadcasts that replace the list, reconcile it with the service's copy and rebind the
 * adapter. onStart binds the playback and cache services and registers the receivers, and onStop
 * undoes each of these, so the two must stay paired. Playback commands go to AudioService as start
 * intents with extras, and state comes back through broadcasts and the bound service reference.
 * Shuffle and repeat modes are kept in shared preferences and applied to every playlist that is
 * built or received.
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

import com.mivorio.dev704580.app771072.AudioService.PlaybackState;
import com.mivorio.dev704580.app771072.CacheItem.CacheState;
import com.mivorio.dev704580.app771072.Playlist.AdvanceMode;
import com.mivorio.dev704580.app771072.Playlist.RepeatMode;
import com.mivorio.dev704580.app771072.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows a list of audio tracks and plays the track that is selected.
 */
public class Audio372671 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {

	/**
	 * Shared by every instance of this activity; isParentReachable passes it this activity and the
	 * style key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean useDefault = true;

	/**
	 * Set only by onToolbarSwatchReady, and only for a swatch other than -1; it becomes the
	 * background of the music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * Started when the cache service connects, then cancelled and cleared in onStop, so at most
	 * one sync runs per start.
	 */
	private Audio372671.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated each time onCreateDialog builds the info dialog; null until then.
	 * onSaveInstanceState reads its scroll view, and updateTrackInfoViews fills it.
	 */
	private View trackInfoView = null;

	/**
	 * Item whose info lookup is under way. It is saved as a Parcelable, so a recreated activity
	 * sees a lookup as pending; the result, a cancel or onDestroy clears it.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running lookup (stream status, asset metadata or artwork), kept so that cancelling the
	 * progress dialog or destroying the activity can stop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Stream URL whose lookup found nothing; isNewTrackInfo compares against it. Being volatile, a
	 * write on one thread is visible on the others.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog. Each new dialog resets it to 0, and it is saved only while
	 * the dialog shows, so onCreate restores 0 otherwise.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the info dialog. They are saved and restored with the instance state, so
	 * a recreated dialog can be refilled without another lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from just before the info dialog is shown until OK or cancel; when restored as true,
	 * onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance;
	/**
	 * When set while the service is bound, the next bound playlist starts at track 0 if the
	 * service is idle; each path that acts on it clears it.
	 */
	private boolean playlistLoadPending;
	/**
	 * Chooses between building the list here and the manager's load, save and expand round trips.
	 * It is saved because onCreate does not recompute it on recreation while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is saved with the instance
	 * state.
	 */
	private boolean needRefreshAction;

	/**
	 * Null while the menu is not yet created or has no refresh item, which makes
	 * startRefreshAnimation defer.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The list shown by the adapter. Service connection or a manager broadcast can replace it with
	 * another object, so references taken earlier may no longer be current.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * These views are looked up lazily by their setters; onStop clears trackTitleView and seekBar
	 * so that they are found again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text passed to setTrackTitle, including the no-track string; several handlers compare
	 * it with that string, and it survives recreation.
	 */
	private String statusText;

	/* Receiver to handle broadcast messages from AudioService */
	private AudioServiceReceiver audioServiceReceiver;

	/* Receiver to handle broadcast messages from SetRingtoneService */
	private SetRingtoneReceiver setRingtoneReceiver;

	/* Receiver to handle broadcast messages from PlaylistManager */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. Once
	 * isCurrentPlaylistPlaying returns true it is known to be non-null, which some callers rely
	 * on.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/* Local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means not read yet; onCreate fills it once, and the share fallback text uses it.
	 */
	int accentColor = -1;
	/**
	 * Carry a ringtone request across permission dialogs and the system settings screen; -1 means
	 * nothing is pending, and each outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	/**
	 * These codes serve both as permission request codes and as the selector that
	 * requestStorageAndSave and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int REQUEST_SAVE_TO_RINGTONE = 1;
	private static final int REQUEST_SAVE_TO_NOTIFICATION = 2;
	private static final int REQUEST_SAVE_TO_ALARM = 3;

	/**
	 * Activity result code for the system write-settings screen; it is kept apart from the codes 1
	 * to 3 so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Used as context menu group ids while the item id carries the track position, so every value
	 * must stay distinct.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Keys in the activity's own preferences; saveListState writes all three, and
	 * restoreListScroll reads only LIST_INDEX.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	// Shared preferences used to store repeat and shuffle modes
	private static final String PREFS_NAME = "com.mivorio.dev704580.app771072.AudioActivity";
	/**
	 * The stored values are enum names read back with valueOf, so renaming an enum constant makes
	 * an old stored value throw.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * One Toast is reused so that a new message replaces the text on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Recomputed from the toolbar theme or swatch by applyToolbarColors; indicatorColor tints the
	 * shuffle and repeat buttons while their mode is off.
	 */
	private int normalColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	/**
	 * serviceBinding marks a bind whose connection has not arrived yet, so onStart does not bind
	 * twice; onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context menu entries; with these values only share is offered among the
	 * four.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the main thread; lookup callbacks use it
	 * to change dialogs.
	 */
	private final Handler handler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;

	/**
	 * Instance state keys; changing one of these strings loses the value saved under the old key.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SCROLL_POSITION = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Track requested by the launching intent, -1 for none. Whichever of bindPlaylistAdapter or
	 * onServiceConnected first has both a list and the service consumes it once.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable() {
		// Passes the style key "material" to the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Gets a string array specifying the classes of parent activities.
	 * @return string[] of activity class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio372671_activity_title);
	}

	/** {@inheritDoc} */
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

	/* (non-Javadoc)
	 * @see com.mivorio.dev704580.app771072.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is first created. {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart registers the receivers with it, and reused for unregistering in
		// onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio372671_activity_title);

		// Lazy-load music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated controls keep the id of their own layout root, which
		// onToolbarSwatchReady looks up as R.id.music_controls.
		if (stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View skeleton = stub.inflate();
			if (skeleton == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Next button
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle button
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Repeat button
		ImageButton repeatButton= (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// No null check here; the list view is assumed to exist, and many later methods use it
		// directly.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// Read only once per instance because -1 marks it as unset.
		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}

		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was showing or a lookup was pending,
		// and then onCreate asks for no saved playlist age.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SCROLL_POSITION, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// setTrackTitle also stores the text back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		if ((intent != null) && (savedInstanceState == null)) {
			// -1 means no track was requested for auto-play. A recreated screen does not play it again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on each creation, so only a later path that sets it can trigger playing from
		// track 0.
		playlistLoadPending = false;

		// When the manager is idle, the list is either loaded through it or built here; otherwise
		// its pending result will arrive as a broadcast.
		if (!Audio372671_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio372671_track_types, R.array.Audio372671_track_files);

			if (playlistExpandable) {

				// An expandable list keeps the refresh item so that the user can expand it again.
				needRefreshAction = true;

				// Accept a saved playlist up to a day old unless track info is being restored
				final long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				// loadPlaylist only starts the manager; the list stays empty until a LOADED or
				// NOT_LOADED broadcast reaches the receiver registered in onStart.
				loadPlaylist(maxAge);

			} else {

				// A list that is not expandable is built straight from the resource arrays with
				// the saved shuffle and repeat modes; the id is the class name, the same one
				// expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same folder and id are used in expandPlaylist, so both paths
				// build the same list identity.
				builder.folder = "Audio372671/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio372671_track_files, R.array.Audio372671_track_titles, R.array.Audio372671_track_descriptions,
						R.array.Audio372671_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();

				// The service may not be bound yet, so any auto-play waits for onServiceConnected.
				bindPlaylistAdapter();
			}
		} else {
			// Load already in progress
			if (savedInstanceState == null) {
				// First entry
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio372671_track_types, R.array.Audio372671_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu does not exist yet, so this only sets startProgressWhenReady, and
			// onCreateOptionsMenu starts the spinner.
			if (Audio372671_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the colors of the toolbar theme rather than a swatch.
		applyToolbarColors(-1);

	}

	/**
	 * With -1 the foreground color comes from the toolbar theme's dark or light style, otherwise
	 * the given color is used. The indicator color is then derived from it whenever a toolbar
	 * theme exists, and both are applied to the controls.
	 */
	private void applyToolbarColors(int swatchColor) {
		// Try to match text contrast to toolbar
		if (swatchColor == -1) {
			int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkStyle(this, theme));
			}
		}
		else {
			normalColor = swatchColor;
		}
		indicatorColor = normalColor;

		// The theme is looked up again so that the indicator color is also derived when a swatch
		// color was given.
		int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

		// Change the indicator color if toolbar_theme is specified.
		if (theme != 0) {
			indicatorColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.isDarkStyle(this, theme), normalColor);
		}

		// Change the music control colors
		// Play button
		ImageView startButton = (ImageView)findViewById(R.id.play);
		if (startButton != null) {
			startButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// Pause button
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// Track title
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(normalColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(normalColor);
		}
		// Previous button
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// Next button
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle button
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		// Repeat button
		ImageView repeatButton= (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(normalColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
		// The controls' background changes only for a real swatch, but the text colors are applied
		// in either case, and -1 falls back to the theme.
		if (swatchColor != -1){
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(swatchTitleTextColor);
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to AudioService
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so that a second onStart before the connection arrives does
			// not bind again.
			serviceBinding = true;

			// BIND_AUTO_CREATE creates AudioService if it is not running; the same action and
			// player type 0 are used by the play intents.
			Intent i = new Intent("com.mivorio.dev704580.app771072.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to AudioCacheService
		if (!cacheServiceBound) {
			// cacheServiceBound becomes true only in the connection callback, which also starts
			// the cache sync.
			bindService(new Intent("com.mivorio.dev704580.app771072.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}


		// Create the dynamic receiver
		if (audioServiceReceiver == null) {
			// Set the filter to match intents sent from AudioService
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev704580.app771072.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Register receiver for local broadcasts from AudioService.
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Set the filter to match intents sent from SetRingtoneService
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				// Register receiver for local broadcasts from SetRingtoneService.
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Set the filter to match intents sent from PlaylistManager
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				// Register receiver for local broadcasts from PlaylistManager.
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Draws the controls from the service reference held now; onServiceConnected refreshes
		// them again when the binding arrives.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state an expandable list is refreshed from the manager's
		// stored status: EXPANDED expands again, SAVED reloads a copy up to 86,400,000 ms old, and
		// any other status changes nothing.
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio372671_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Records the scroll position, playback state and current index on each pause.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The list is not saved while the manager is already saving or expanding.
		if (playlistExpandable && (!Audio372671_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			// cancel(true) lets doInBackground stop at its next isCancelled check and makes
			// onPostExecute skip the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind service so it can be stopped
		if (serviceBound || serviceBinding) {
			// Both flags are reset, so onStart binds again. A bind still waiting for its
			// connection is released too.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbinding pairs with the bind in onStart; the flag is reset so the next start binds
		// again.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Each unregister pairs with the registration in onStart; clearing the field lets onStart
		// create a fresh receiver.
		if (audioServiceReceiver != null) {
			// Unregister broadcast receiver
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			// Unregister broadcast receiver
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			// Unregister broadcast receiver
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Force views to be re-acquired next time
		this.trackTitleView = null;
		this.seekBar = null;
		// Also clears startProgressWhenReady, so the spinner is not restarted when the menu is
		// created again.
		stopRefreshAnimation();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The lookup is cancelled so that its callback does not show dialogs on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;
		// The blink timer is stopped so that it no longer toggles the time view.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change instance is being retained; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending; onCreate treats its presence as track
		// info being restored.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no key is
		// written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(SCROLL_POSITION, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// The flags are saved because onCreate does not recompute them on recreation while the
		// manager is loading or expanding.
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty list with the same folder, id and saved modes, hands it to the manager
	 * through its static setter, then starts EXPAND with the resource array ids and the save file.
	 * The list comes back in a PLAYLIST_EXPANDED broadcast, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372671_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio372671/playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		// Set before startService, since the intent carries only resource ids and the file name,
		// not the list.
		Audio372671_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372671_track_files);
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372671_track_titles);
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372671_track_descriptions);
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372671_track_types);
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372671_playlist.json");
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its list, then scrolls to the saved row.
	 * When the service is bound, a requested auto-play track, or track 0 while a load is pending,
	 * plays only if the service is stopped or is paused on another list.
	 */
	private void bindPlaylistAdapter() {
		// Null when called before onCreate has found the list view.
		if (playlistView == null) return;

		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio372671));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		restoreListScroll();
		// Playlist has changed. Playlist may have been loaded or expanded.

		// Update audio service to reflect the playlist.
		if ((playlist != null) && (audioService != null)) {
			// Example: autoPlayTrack 3 with the service paused on this same list plays nothing,
			// yet the request is still cleared so that it cannot fire later.
			if (autoPlayTrack >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistLoadPending) {
				// Start playing if service is active, or if it is paused on a different playlist.
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing to start, so playlistLoadPending is left as it is.
				return;
			}
			playlistLoadPending = false;
		}
	}

	/* Handle track selection in the list */
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row in the local list first, so the selection shows even without the service. Then
	 * it hands the list to the service and sends the play action with the position, and binds if
	 * not yet bound, since only the connection refreshes the controls in that case.
	 */
	private void playTrackAt(int position) {
		// Mark the selected item.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem clickedItem = (adapter != null) ? adapter.getItem(position) : null;
		if ((clickedItem == null) || (audioService == null)) {
			return;
		}
		// Handed over before the start intent so that TRACK_INDEX refers to this list.
		audioService.setPlaylist(playlist);
		// retryCount is reset and setResumeEnabled(false) is called before the start intent. The
		// track to play is carried by the TRACK_INDEX extra.
		audioService.retryCount = 0;
		audioService.setResumeEnabled(false);
		Intent startPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		startPlay.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", position);
		startService(startPlay);

		// Need to force this to be re-acquired ...
		trackTitleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(startPlay, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerControls();

		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, separate from the activity preferences that hold the list
		// position.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local list, the indicator and the preferences, then
	 * shows the message if it is not empty; commit writes synchronously.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Only the local list is reshuffled and redrawn here; switching to SEQUENTIAL just sets
		// the field, and the order is not restored in this method.
		Playlist currentPlaylist = this.playlist;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
				playlistView.getAdapter().notifyDataSetChanged();
			}
		}
		// Update copy held by service
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's copy is shuffled again only when hasSameOrder reports that it differs from
		// the local list, or when there is no local list.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if ((currentPlaylist != null) ? !servicePlaylist.hasSameOrder(currentPlaylist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// If there is a new message to display, show it.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private RepeatMode getRepeatMode() {
		// readSavedRepeatMode returns OFF when nothing is stored, so the fallbacks below apply
		// only when getPrefs returns null.
		RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		// Like getRepeatMode, a missing preference gives SEQUENTIAL, so the list and service
		// fallbacks are reached only without preferences.
		ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode readSavedRepeatMode() {
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			// valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
			// constant.
			return RepeatMode.valueOf(settings.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		} else {
			return null;
		}
	}

	private ShuffleMode readSavedShuffleMode() {
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			// valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
			// constant.
			return ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		} else {
			return null;
		}
	}

	private void restoreListScroll() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when no position was saved.
			final int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION occurs, for example, with an empty list or a row taller than the screen; row
		// 0 is stored then.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION ) {
			listIndex = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, listIndex);
				if (playlist != null) {
					// Saved for the current list only; restoreListScroll reads back nothing but
					// the row index.
					editor.putString(PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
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
		// The refresh item is kept only for an expandable list, and a spinner requested earlier is
		// started now that the item exists.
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

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked radio items follow the saved modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				MenuItem checkedItem = subMenu.findItem((mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// ONE_TRACK maps to the single item, ALL_TRACKS to the all item, and anything else
				// keeps the off item.
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// Scrolls only when the service holds this list and its index is valid; otherwise
				// a toast explains.
				if (isCurrentPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so that bindPlaylistAdapter can return to it
				// after the expand.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			// The repeat items need a local list; without one, result stays false and super
			// handles the item.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// Uses the service's now-playing text when it has a track, adding the URL of a remote
			// item; otherwise it describes the local current item. Example: text "Song" for a
			// remote item gives the listening_to text for "Song", a space and the URL.
			case R.id.share: {
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// Now-playing text equal to the no-track string counts as empty.
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.url;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						final AudioItem currentItem = playlist.getCurrentItem();
						message = describeTrack(currentItem);
					}
				}
				// When nothing could be described, the display name of the accent color is shared
				// instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				result = true;
				break;
			}

			// The shuffle items leave result false, so super also receives them after the mode is
			// set.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopPlay = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopPlay);
				}
				result = true;
				break;

			default:
				break;
		}

		if (result) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same list as this screen, whatever the playback
		// state; a stopped service on this list counts.
		boolean playing = false;

		if ((audioService != null) && (this.playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (this.playlist.isSamePlaylist(servicePlaylist)) {
				playing = true;
			}
		}
		return playing;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the list add no entries.
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Every entry uses the action as its group id and the track position as its item id;
			// onContextItemSelected decodes them that way.
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a telephony device.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		if (item != null) {
			addCacheEntries(menu, position, item);
		}
	}

	/**
	 * Offers what applies to the track's cache state: download (and play) a remote file that is
	 * not kept, cancel its download, play the kept copy or stream the file, pause, stop or
	 * restart the current track, and delete the kept copy.
	 */
	private void addCacheEntries(ContextMenu menu, int position, AudioItem item) {
		// True for this list's current row while the service is not stopped. audioService is known
		// non-null here because isCurrentPlaylistPlaying checked it first. Example: a cached item
		// that is not current gets Play and Delete download.
		boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped();
		if (item.isDownloadable()) {
			// Without the cache service the state is NONE and nothing counts as cached, so only
			// download entries, when allowed, and Stream appear.
			CacheState state = (audioCacheService != null) ? audioCacheService.getItem(item.url).state : CacheState.NONE;
			boolean cached = (audioCacheService != null) && audioCacheService.has(item.url);
			if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
				if (audioCacheService != null) {
					menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
			} else if (!cached && CacheSettings.canDownload()) {
				menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
			if (!current) {
				if (cached) {
					menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				} else {
					menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
			}
			if (cached) {
				menu.add(CONTEXT_MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
		// Pause is offered only while playing; Stop and Restart whenever the row is current.
		if (current) {
			if (audioService.isPlaying()) {
				menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
			}
			menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(CONTEXT_MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// The item id holds the track position.
		Intent i;
		// The item id carries the track position and the group id carries the action. menu.add in
		// onCreateItemContextMenu sets them that way.
		int position = menuItem.getItemId();
		// Item id -1 does not come from onCreateItemContextMenu, so super handles it.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int type = menuItem.getGroupId();

		switch (type) {

			// With settings writable the storage permission is checked next; otherwise the user is
			// sent to the write-settings screen and onActivityResult continues. Below API 23
			// settings always count as writable.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSave(REQUEST_SAVE_TO_RINGTONE, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_SAVE_TO_RINGTONE, position);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSave(REQUEST_SAVE_TO_NOTIFICATION, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_SAVE_TO_NOTIFICATION, position);
					}
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSave(REQUEST_SAVE_TO_ALARM, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_SAVE_TO_ALARM, position);
					}
				}
				break;

			// The share text comes from describeTrack for the selected row; a missing list or item
			// gives a toast instead.
			case CONTEXT_MENU_SHARE:
				Intent shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String message = describeTrack(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Showing the progress dialog runs onPrepareDialog, which starts the lookup for
			// pendingTrackInfoItem.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						pendingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Play and Stream both go through playTrackAt; only the menu label differs here.
			case CONTEXT_MENU_PLAY:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_STREAM:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PAUSE:
				// Acts only when the row is the service's current track of this same list, with
				// retries reset and resume disabled before the pause.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
					Intent pausePlay = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pausePlay);
				}
				break;

			case CONTEXT_MENU_STOP:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
					Intent stopPlay = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopPlay);
				}
				break;

			case CONTEXT_MENU_RESTART:
				if ((audioService != null) && (playlist != null)) {
					boolean restarted = false;
					// For the current track of the service's list, playback is sought to 0. The cache
					// keeps no start position, so for any other track the rows are only redrawn, when
					// the cache service is bound.
					boolean selectedTrackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (selectedTrackIsCurrent) {
						audioService.retryCount = 0;
						audioService.setResumeEnabled(false);
						// Position indicator is reset to zero
						audioService.seekTo(0);
						restarted = true;
					} else if (audioCacheService != null) {
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Builds a PLAY intent for AudioService carrying the position, player type, list id,
			// manager action prefix, title and a PendingIntent that reloads the saved list. The
			// whole intent is wrapped and handed to the cache service, directly or through a
			// DOWNLOAD intent with AUTOPLAY true. Live streams are excluded.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if ((item != null) && (item.isDownloadable() && (!item.type.isLiveStream()))) {
						// PendingIntents that differ only in extras would be matched as the same
						// one, so each gets its own request code from PendingIntentIds.
						final int requestId = PendingIntentIds.next();
						Playlist currentPlaylist = this.playlist;
						final String fileTitle = item.title;
						Intent playIntent = new Intent("com.mivorio.dev704580.app771072.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_MANAGER_PREFIX", Audio372671_PlaylistManager.getActionPrefix());
						if ((fileTitle != null) && (!fileTitle.isEmpty())) {
							playIntent.putExtra("com.mivorio.dev704580.app771072.extra.TITLE", fileTitle);
						}

						Intent loadIntent = Audio372671_PlaylistManager.createLoadIntent(this, "Audio372671_playlist.json");
						playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

						PendingIntent intentOnSuccess = PendingIntent.getService(this, requestId, playIntent, 0);
						if (intentOnSuccess != null) {
							// A bound cache service takes the request directly; otherwise the
							// service is started with the same data in extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.url, false, true, intentOnSuccess);
							}
							else {
								// start service to force download
								i = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", item.url);
								i.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT", intentOnSuccess);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Live streams and items that cannot be downloaded are skipped; the download
					// is only queued, with AUTOPLAY false.
					if ((item != null) && (item.isDownloadable() && (!item.type.isLiveStream()))) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url);
						}
						else {
							// start service to force download
							i = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", item.url);
							i.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;

			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deleting goes through the bound service when there is one, and otherwise
						// through a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.url);
						} else {
							// Use intent to delete cache file.
							i = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI", item.url);
							startService(i);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);

		}
		// Every handled group consumes the selection.
		return true;

	}

	/**
	 * Records the request, then either sets the sound at once when storage writing is granted, or
	 * asks for the permission, after a rationale dialog when the platform advises one. The grant
	 * arrives in onRequestPermissionsResult, which reads pendingTrackPosition.
	 */
	private void requestStorageAndSave(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The code read here is the one current when the button is clicked.
							ActivityCompat.requestPermissions(Audio372671.this, new String[] { permission }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			}
		}
		else {
			// Permission already granted: the request code picks the RingtoneManager type, and the
			// pending values are cleared.
			switch (requestCode) {
			case REQUEST_SAVE_TO_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SAVE_TO_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SAVE_TO_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
		case REQUEST_SAVE_TO_RINGTONE:
			// An empty results array, as when the request is interrupted, counts as denied.
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)){
				setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SAVE_TO_NOTIFICATION:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)){
				setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SAVE_TO_ALARM:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)){
				setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}
		// Cleared for every code, including codes passed on to super.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Stores the request and asks the user to open the system screen that lets this package write
	 * settings; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev704580.app771072"));
					Audio372671.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists only from API 23; earlier versions are treated as
		// writable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Shows the track info dialog for a stream item, replacing the progress dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Cleared at once, so a later cancel of the progress dialog finds no task; the dialog work
		// is posted to the main-thread handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The flag is set before showDialog because onPrepareDialog fills the views
					// only while showingTrackInfo is true.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyStreamInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.url);
				}
			});
		}
	}

	@Override
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	@Override
	void prepareTrackInfoDialog() {
		// Each new dialog starts scrolled to the top.
		trackInfoScrollY = 0;
	}

	/**
	 * lastBadHtml holds a stream URL, set when a lookup returned no info. A matching URL is
	 * not queried again and is shown with empty info instead.
	 */
	private boolean isNewTrackInfo(String url) {
		// Null is never new. Example: with lastBadHtml null, any non-null URL is new.
		return  ((url != null) && (!url.equals(this.lastBadHtml)));
	}

	/**
	 * Fills the track info fields from a stream's status information.
	 */
	private void applyStreamInfo(AudioItem item, StreamInfo info) {
		// Non-empty info gives the item title, a blank line and the song title, plus five status
		// lines: online or offline from status, current and unique listeners, peak, maximum and
		// bitrate. Otherwise only the item title remains and the status text is empty.
		if ((info != null) && (info != StreamInfo.empty())) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams have no artist, album or year, so these sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		// A managed dialog is built once per id and reused, and onPrepareDialog runs before each
		// show; removeDialog forces a fresh build.
		Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
        	final LayoutInflater inflater = LayoutInflater.from(this);
        	// Inflated without a parent; the view is replaced on each rebuild, and the field
        	// always points at the newest one.
        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear the flag, so saved state does not reopen the
                    // dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog pd = new ProgressDialog(this);
        	dialog = pd;
        	pd.setMessage(getString(R.string.getting_track_info));
        	pd.setIndeterminate(true);
        	pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a running task the cancel does nothing more, for example on the path
					// that posts results without a lookup.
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
	 * Puts the track info fields into the info dialog's views while it is showing.
	 */
	@Override
	void updateTrackInfoViews() {
        	// Each of the artist, album, year, status and description sections shows its heading,
        	// rule and text only when its string is not empty; the title falls back to the
        	// no-title text.
        	if ((showingTrackInfo) && (trackInfoView != null)) {
        		TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (tv != null) {
        			if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
        				tv.setText(trackInfoTitle);
        			}
        			else {
        				tv.setText(getString(R.string.track_has_no_title));
        			}
        		}

        		View labelView = trackInfoView.findViewById(R.id.artist_heading);
        		View lineView = trackInfoView.findViewById(R.id.artist_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            		if (labelView != null) {
            			labelView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (tv != null) {
            			tv.setText(trackInfoArtist);
            			tv.setVisibility(View.VISIBLE);
            		}
        		}
        		else {
            		if (labelView != null) {
            			labelView.setVisibility(View.GONE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.GONE);
            		}
            		if (tv != null) {
            			tv.setVisibility(View.GONE);
            		}
        		}

        		labelView = trackInfoView.findViewById(R.id.album_heading);
        		lineView = trackInfoView.findViewById(R.id.album_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            		if (labelView != null) {
            			labelView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (tv != null) {
            			tv.setText(trackInfoAlbum);
            			tv.setVisibility(View.VISIBLE);
            		}
        		}
        		else {
            		if (labelView != null) {
            			labelView.setVisibility(View.GONE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.GONE);
            		}
            		if (tv != null) {
            			tv.setVisibility(View.GONE);
            		}
        		}

        		labelView = trackInfoView.findViewById(R.id.year_heading);
        		lineView = trackInfoView.findViewById(R.id.year_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            		if (labelView != null) {
            			labelView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (tv != null) {
            			tv.setText(trackInfoYear);
            			tv.setVisibility(View.VISIBLE);
            		}
        		}
        		else {
            		if (labelView != null) {
            			labelView.setVisibility(View.GONE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.GONE);
            		}
            		if (tv != null) {
            			tv.setVisibility(View.GONE);
            		}
        		}

        		labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            		if (labelView != null) {
            			labelView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (tv != null) {
            			tv.setText(trackInfoShoutcast);
            			tv.setVisibility(View.VISIBLE);
            		}
        		}
        		else {
            		if (labelView != null) {
            			labelView.setVisibility(View.GONE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.GONE);
            		}
            		if (tv != null) {
            			tv.setVisibility(View.GONE);
            		}
        		}

        		labelView = trackInfoView.findViewById(R.id.description_heading);
        		lineView = trackInfoView.findViewById(R.id.description_line);
        		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            		if (labelView != null) {
            			labelView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (tv != null) {
            			tv.setText(trackInfoDescription);
            			tv.setVisibility(View.VISIBLE);

    					// The saved scroll offset is applied only when a description is present,
    					// since that branch holds the restore.
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// Restore the scroll position once the layout has been updated.
    						scrollView.post(new Runnable() {
        						@Override
        						public void run() {
        							scrollView.scrollTo(0, trackInfoScrollY);
        						}});
    					}

        			}
        		}
        		else {
            		if (labelView != null) {
            			labelView.setVisibility(View.GONE);
            		}
            		if (lineView != null) {
            			lineView.setVisibility(View.GONE);
            		}
            		if (tv != null) {
            			tv.setVisibility(View.GONE);
            		}
        		}
        	}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
        // The dialog is refilled from the fields on every show, including after a rebuild.
        case DIALOG_TRACK_INFO:
        	updateTrackInfoViews();
        	break;
        case DIALOG_GETTING_TRACK_INFO:
        	final AudioItem item = pendingTrackInfoItem;
        	if (item != null) {
        		// Live streams get a status query unless their URL is recorded as having none, in
        		// which case a runnable is posted for the item without a query.
        		if (item.type.isLiveStream()) {
					boolean fetchStreamInfo = isNewTrackInfo(item.url);
					if (fetchStreamInfo) {
						pendingTrackInfoItem = item;
						StreamInfoTask.DownloadListener streamInfoListener = new AudioTrackDownloadListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.url });
					}
					else {
						handler.post(new AudioTrackInfoRunnable(this, item));
					}
        		}
        		else {
					// A bundled asset is read through a file descriptor, and anything else goes to
					// the artwork task by URL.
					pendingTrackInfoItem = item;
					TrackInfoListener metadataListener = new AudioTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
						trackInfoTask = assetMetadataTask;
						try {
							String filename = item.url;
							String assetsFolder = playlist.folder;
							if ((assetsFolder != null) && (!"".equals(assetsFolder))) {
								// Example: folder "Audio372671/playlist_3" and url "a.mp3" open
								// "Audio372671/playlist_3/a.mp3".
								filename = assetsFolder + "/" + filename;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The catch below then drops the progress dialog and says so.
							assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this));
							}
						}
					}
					else {
						ArtworkTask artworkTask = new ArtworkTask(metadataListener);
						trackInfoTask = artworkTask;
						artworkTask.execute(new String[] { item.url });
					}
        		}
        	}
        	else {
				// No pending item, for example after a cancel, so the progress dialog is removed
				// on the next message loop.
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
        default:
        	break;
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, a pending request goes on to the storage step only if writing
		// is now allowed and both values are still set; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
					requestStorageAndSave(pendingRequestCode, pendingTrackPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}

   private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as without.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	private void setRingtone(int position, int type) {
		// The checks run in order: storage mounted, list present, valid item, not a live stream;
		// each failure shows a toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds need no telephony; the result comes back as
		// SetRingtoneService broadcasts.
		if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
			Intent i = new Intent(this, SetRingtoneService.class);
			i.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_ITEM", item);
			i.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			i.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_TYPE", type);
			startService(i);
		} else {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			// Only the three RingtoneManager types are expected; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String describeTrack(AudioItem item) {
		// Title plus whichever of artist, album and year exist in brackets, then the URL for a
		// remote item, all wrapped in the listening_to string. Example: title "T", album "B", year
		// "Y" gives "T (B, Y)"; without a title only the URL is used.
		String message = "";
		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String cred = title + " (";
					if (hasArtist) {
						cred = cred + artist;
						if (hasAlbum) {
							cred = cred + ", " + album;
						}
						if (hasYear) {
							cred = cred + ", " + year;
						}
					} else {
						if (hasAlbum) {
							cred = cred + album;
							if (hasYear) {
								cred = cred + ", " + year;
							}
						} else {
							if (hasYear) {
								cred = cred + year;
							}
						}
					}
					cred = cred + ")";
					message = cred;
				} else {
					message = title;
				}
				if (item.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + item.url;
				}
			} else {
				final String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					message = item.url;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		int id = v.getId();
		// The service is given this list before the play intent; without a list the index is 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopPlay = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopPlay);
			}
		}
		else if (id == R.id.prev) {
			// While the service holds this list it moves to the previous track; otherwise only the
			// local index moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				Intent prevPlay = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevPlay);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			// Same as previous: the service advances when it holds this list, otherwise the local
			// list advances manually.
			if (isCurrentPlaylistPlaying()) {
				Intent nextPlay = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextPlay);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
			ShuffleMode mode = getShuffleMode(); 
			if (mode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu.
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
		this.startProgressWhenReady = false;
	}

	private void updatePlayerControls() {
		// The seek bar is found again on each call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When the service holds this list the bar, times and title follow it and the bar accepts
		// seeks; otherwise every control returns to the idle state and the rows are redrawn.
		if ((audioService != null) && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when the view is not found yet, no text is stored,
				// or the stored text is the no-track string, so a message already shown stays.
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int seekPosition = audioService.getCurrentPosition();
				// A position of -1 shows 0:00 with the bar at the start.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int durationMillisecs = audioService.getDuration();
				if (durationMillisecs != -1) {
					setTotalTime(TimeFormat.format(durationMillisecs));
				} else {
					setTotalTime("0:00");
				}
				// The one-second updater is posted only while playing; progressUpdater reposts
				// itself for as long as that lasts.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Allow user to change the position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				/** {@inheritDoc} */
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Ignore progress changes made in code
					if (fromUser && (audioService != null)) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				/** {@inheritDoc} */
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				/** {@inheritDoc} */
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The listener is replaced on every call, so only the newest one is active.
			setPlayPauseVisible(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

		/** {@inheritDoc} */
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // Both flags describing the binding change here: serviceBound is set, and the controls
            // are redrawn with the new reference.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // While this list's playback is paused the blinker runs, matching what the
            // Paused broadcast does.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
            	if (blinker != null) {
            		blinker.start();
            	}
            }
			// An empty service gets this list; a service holding the same list supplies its copy
			// so index and state match; a service on another list is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// If service has no playlist, then give it the selected playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's copy of the playlist.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A requested track takes precedence over a pending load, and both requests are
				// cleared once acted on.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistLoadPending = false;
				} else if (playlistLoadPending) {
					playTrackAt(0);
					playlistLoadPending = false;
				}

			}
			// The indicators are refreshed from the saved modes after the list may have changed.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

		@Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * Defines callbacks for cache service binding, passed to bindService()
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		/** {@inheritDoc} */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get
			// AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
		    // The shared cache file is selected first, then this screen's own cache file is merged
		    // into it.
		    audioCacheService.setCurrentFile("audio_cache.dat");
		    audioCacheService.loadAndMerge("Audio372671_cache.dat");
		    // The cache states of this list's tracks are brought up to date with the files and
		    // with playback.
		    cacheSyncTask = new CacheSyncTask();
		    cacheSyncTask.activity = Audio372671.this;
		    cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Starts a LOAD for the save file; the manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent i = new Intent("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.action.LOAD", null, this, Audio372671_PlaylistManager.class);
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372671_playlist.json");
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}

	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.action.SAVE", null, this, Audio372671_PlaylistManager.class);
		i.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME", "Audio372671_playlist.json");
		// The intent carries only the file name, so the list is handed over through the static
		// setter before the service starts.
		Audio372671_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(i);
	}

	private void setPlayPauseVisible(boolean show) {
		// Pause shows only when asked and the service holds this list. Example: show true while
		// the service plays another list still shows play.
		boolean readyToPlay = show && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (readyToPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (readyToPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the shuffle button to reflect the shuffle mode.
	 */
	private void updateShuffleIndicator(ShuffleMode state) {
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		switch (state) {
		// SHUFFLE only retints the current icon; the other cases also reset the icon.
		case SHUFFLE:
			shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateRepeatIndicator(RepeatMode state) {
		final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton == null) {
			return;
		}
		// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use normalColor, and
		// the other modes use indicatorColor.
		switch (state) {
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and then reused with new text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is not found, so the saved state still carries
		// the text.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetBlinker() {
		// The blinker stops only once the time view has been found, and the view is made
		// visible in case a blink left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks that a cached file exists on the device.
	 */
	private boolean isCachedFileAvailable(String path) {
		// The path is relative to the cache directory; null or empty paths count as missing.
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getCacheDirectory(), path)).exists();
	}

	/*
	 * Blinker for current track time.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the view: shown when blinkVisible was true, hidden otherwise.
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

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
		    // Without a service the updater stops and is not reposted.
		    if (audioService == null) {
		        return;
		    }
			if (seekBar != null) {
				final int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					// A position of -1 is passed on, and the progress bar clamps it to its minimum
					// of 0.
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				// Reposting only while playing ends the loop on pause or stop;
				// updatePlayerControls starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Brings the cache flags and states of this list's tracks in line with the files on the device
	 * and with playback; doInBackground returns whether anything changed, and onPostExecute
	 * redraws the rows only then and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio372671 activity;

		/** {@inheritDoc} */
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Caching being disabled counts like a missing file, so cached flags are cleared.
				boolean allowedByPreferences = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service holds another list, every PLAYING or STREAMING entry of
					// this list is set to STOPPED.
					boolean sameActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.url;

						boolean isActiveTrack = item.isSameAs(currentItem);
						// If item is cached, check to make sure file is still on device
						if (activity.audioCacheService.has(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								// Example: an item flagged as cached whose file was deleted loses
								// the flag and marks the result changed.
								if (!(allowedByPreferences && activity.isCachedFileAvailable(cacheItem.fileName))) {
									// Pinned downloads are freed if the file goes away
									activity.audioCacheService.setFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (allowedByPreferences && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheState.NONE);
								}
								changed = true;
							}
							// Start queued downloads if auto-download is set
							CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only when auto-download is on and
							// the item is downloadable and not live.
							if (autoDownload && (cacheState == CacheState.QUEUED)) {
								if (item.isDownloadable() && (!item.type.isLiveStream())) {
									activity.audioCacheService.download(item.url);
								}
							} else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
								if (!sameActivePlaylist || !isActiveTrack) {
									activity.audioCacheService.setState(url, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The active track's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (sameActivePlaylist) {
							if (isActiveTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(url, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the cached flags are checked; entries that are
					// already consistent continue without setting changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.url;

						// If item is cached, check to make sure file is still on device
						if (activity.audioCacheService.has(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (allowedByPreferences && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								// Pinned downloads are freed if the file goes away
								activity.audioCacheService.setFlag(url, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (allowedByPreferences && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		/** {@inheritDoc} */
		@Override
		protected final void onCancelled() {
		}
	}

	/*
	 * Receiver that intercepts broadcast messages sent from SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*
	 * Receiver that intercepts broadcast messages sent from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are ignored while the service holds another list.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				// Playing redraws the controls, shows pause and stops blinking.
				case Playing:
					updatePlayerControls();
					setPlayPauseVisible(true);
					resetBlinker();
					break;
				// Stopped resets the position, shows play, and blanks the title unless it is
				// already the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					resetBlinker();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Paused shows play and starts blinking the time.
				case Paused:
					setPlayPauseVisible(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// Preparing shows the new now-playing text with pause visible and the position at
				// 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					resetBlinker();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the current-row marking follows.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED".equals(action)) {
				// After onStop the bar stays null until updatePlayerControls finds it, and
				// positions are skipped until then.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app771072.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; text that arrives while stopped with a
				// title shown is blanked.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev704580.app771072.broadcast.ERROR".equals(action)) {
				// An error message replaces the title until the next title change.
				String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/*
	 * Receiver for broadcast messages sent from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Receiver for broadcast messages sent from PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the list is replaced: true when the service has no list or holds
				// the one shown until now.
				boolean updatePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio372671.this.playlist))));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist;
				// The manager's list becomes this screen's list and takes the saved modes.
				playlist = Audio372671_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio372671.this.playlist = playlist;
					Audio372671.this.playlist.repeatMode = repeatMode;
					Audio372671.this.playlist.shuffleMode = shuffleMode;

					// Reflect active playlist and active track in the service
					reflect:
					if ((playlist != null) && (audioService != null)) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.verifyState();
							// matches and isSamePlaylist are separate tests. A list that is not equal
							// but is the same list is remapped below, and a list that is neither
							// is left untouched.
							if (!servicePlaylist.matches(Audio372671.this.playlist)) {
								// Update is about a different list. Ignore it.
								if (!servicePlaylist.isSamePlaylist(playlist)) {
									break reflect;
								}
								// Set new list index based on the service's list index
								int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
								boolean matches = false;
								if (servicePlaylistIndex != -1) {
									AudioItem serviceCurrentItem = servicePlaylist.getItem(servicePlaylistIndex);
									// If service's index is still valid and tracks match, then keep it
									matches = AudioItem.isSameTrack(serviceCurrentItem, audioService.getCurrentItem());
								}

								int index;
								// The service's index is kept when its item is still the service's
								// current track; otherwise the track is looked up in the new list,
								// first as an item and then by URL. Example: a current track moved
								// from row 2 to row 5 is found at 5.
								if (matches) {
									index = servicePlaylistIndex;
								} else {
									AudioItem currentItem = audioService.getCurrentItem();	
									index = (currentItem != null) ? playlist.indexOf(currentItem) : -1;
									if (index == -1) {
										index = (currentItem != null) ? playlist.indexOf(currentItem.url) : -1;
									}

								}
								if (playlist.isValidIndex(index)) {
									playlist.setCurrentIndex(index);
								}
							}
							// The service's playback state is copied so the rows show it.
							playlist.playbackState = audioService.getState();
						}
						// The service receives this list whenever it is bound, also when it held
						// none.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save playlist for PlaylistManager.
					savePlaylist();

					if (updatePlaylist) {
						audioService.setPlaylist(Audio372671.this.playlist);
						audioService.retryCount = 0;
					}

					// Controls are redrawn, and blinking resumes if this list is paused.
					updatePlayerControls();
					// Blink while a track is paused
					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was saved or usable, so the list is expanded from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same as the loaded case, except that the list is not saved here, since
				// expandPlaylist asked the manager to save after expanding, and the spinner is
				// stopped.
				boolean updatePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio372671.this.playlist))));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist;
				playlist = Audio372671_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio372671.this.playlist = playlist;
					Audio372671.this.playlist.repeatMode = repeatMode;
					Audio372671.this.playlist.shuffleMode = shuffleMode;

					// Reflect active playlist and active track in the service
					reflect:
					if ((playlist != null) && (audioService != null)) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.verifyState();
							if (!servicePlaylist.matches(Audio372671.this.playlist)) {
								// Update is about a different list. Ignore it.
								if (!servicePlaylist.isSamePlaylist(playlist)) {
									break reflect;
								}
								// Set new list index based on the service's list index
								int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
								boolean matches = false;
								if (servicePlaylistIndex != -1) {
									AudioItem serviceCurrentItem = servicePlaylist.getItem(servicePlaylistIndex);
									// If service's index is still valid and tracks match, then keep it
									matches = AudioItem.isSameTrack(serviceCurrentItem, audioService.getCurrentItem());
								}

								int index;
								if (matches) {
									index = servicePlaylistIndex;
								} else {
									AudioItem currentItem = audioService.getCurrentItem();	
									index = (currentItem != null) ? playlist.indexOf(currentItem) : -1;
									if (index == -1) {
										index = (currentItem != null) ? playlist.indexOf(currentItem.url) : -1;
									}

								}
								if (playlist.isValidIndex(index)) {
									playlist.setCurrentIndex(index);
								}
							}
							playlist.playbackState = audioService.getState();
						}
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updatePlaylist) {
						audioService.setPlaylist(Audio372671.this.playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev704580.app771072.Audio372671.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
				// started.
				String statusName = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
