/*
 * Shows one audio playlist in a list with playback controls, and drives playback through the bound
 * AudioService and per-track download state through the bound AudioCacheService. The playlist is
 * either built in place from string-array resources or, when expandable, loaded or expanded by
 * Audio372685_PlaylistManager. The manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is then synced with the service and
 * pushed into the adapter. onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Shuffle and repeat modes persist in shared preferences, and
 * several flows depend on the two ServiceConnection callbacks having run first.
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
 * Receives clicks from the control buttons and, through the PlaylistAdapter listener interfaces,
 * row taps and row context-menu requests.
 */
public class Audio372685 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {


	@Override
	protected boolean isParentReachable() {
		// The check goes through one ParentChecker held in a static field, so every instance of
		// this screen shares it.
		return parentChecker.isReachable(this, "material");
	}

	private static boolean ready = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource, so the list can change without
		// a code change.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio372685_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers on this manager and
		// dereferences it without a null check.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio372685_activity_title);

		// Inflate the playback controls
		//
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is only present on first inflation, so the controls are inflated once. With the
		// inflated id set to NO_ID, the inflated root keeps whatever id the music_controls layout
		// gives it, and onToolbarSwatchReady later looks it up by that id.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);

			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because setPlayPauseVisible toggles them
		// on every state change. It uses the same look-up-if-null pattern.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// No null check here, so audio_main must contain this view. playTrack, setPlaylistMode and
		// the receivers dereference recyclerView later without checking it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent colour as not yet resolved. The share fallbacks later pass it to
		// ColorUtils.getDisplayName.
		if (accentColor == -1)
		{
			accentColor = ColorUtils.getAccentColor(this);
		}

		// True if the track info dialog is showing or being prepared
		//
		boolean trackInfoActive;

		// On recreation, the info dialog counts as active if it was showing or if a fetch was
		// pending. A restored pendingItem lets the progress dialog, which the platform re-shows
		// for managed dialogs, restart the fetch in onPrepareDialog.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;

			// The bundle keys here must match the ones written in onSaveInstanceState exactly, or
			// the values silently come back null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is written straight back to the title view so the control
			// bar shows it before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// refreshPending carries a spinner request that arrived before the options menu
			// existed. onCreateOptionsMenu consumes it.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		// A recreated screen does not play the AutoPlayTrack again.
		Intent intent = getIntent();
		// The extras are read only on a fresh launch, so rotating the screen does not trigger the
		// auto-play again. -1 means no track was requested.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation. refreshAdapter and onServiceConnected only ever read and
		// clear it.
		playFirstPending = false;

		// If the manager is idle, this decides between the expandable path and building the list
		// in place. If the manager is busy, the result will arrive later through
		// PlaylistManagerReceiver.
		if (!Audio372685_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
													   R.array.Audio372685_track_types,
													   R.array.Audio372685_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// The cached playlist file may be up to CACHE_EXPIRY_TIME old (86,400,000 ms), but
				// 0 is passed instead while the info dialog is showing or being fetched. For
				// example, a restored pendingItem makes trackInfoActive true and selects 0L.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? CACHE_EXPIRY_TIME : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays. The
				// arrays must stay index-aligned, since one track is taken from the same position
				// in each.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The folder is used later as the asset path prefix in onPrepareDialog and is
				// passed to SetRingtoneService. expandPlaylist sets the same string.
				playlistBuilder.folder = "Audio372685/playlist_10";

				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
																						 R.array.Audio372685_track_files,
																						 R.array.Audio372685_track_titles,
																						 R.array.Audio372685_track_descriptions,
																						 R.array.Audio372685_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// playlist is still null here, so both getters resolve their modes from the saved
				// preferences, with SEQUENTIAL and OFF as the defaults.
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				// audioService is still null at this point, because binding starts in onStart, so
				// no auto-play happens here. onServiceConnected handles autoPlayTrack instead.
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, the expandable flag is recomputed only on a fresh launch.
			// Otherwise the value restored from the bundle is kept.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
																		 R.array.Audio372685_track_types,
																		 R.array.Audio372685_track_files);
			}

			// The spinner is shown only for an expansion. A plain load in progress shows nothing.
			if (Audio372685_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the control colours from the toolbar theme until a
		// swatch colour arrives in onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Accent color
	// Set in onCreate
	int accentColor = -1;


	// Local broadcast manager
	//
	private LocalBroadcastManager localBroadcastManager;

	// Playlist
	//
	private static final String PLAYLIST_FILENAME = "Audio372685_playlist.json";

	// Properties
	//
	private Playlist playlist;


	/**
	 * True when the playlist comes from the manager rather than from resources. onRestart, onStop
	 * and the refresh menu item depend on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are available. It is
	 * cleared after one attempt, whether or not playback started.
	 */
	private boolean playFirstPending;



	// Data for handling permission requests
	//
	private int pendingRequestCode = -1;
	private int pendingPermissionPosition = -1;



	// UI elements
	//
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Player type (Stream or Podcast)
	//
	private PlayerType playerType = PlayerType.STREAM;

	// Track info dialog
	//
	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * URL of a stream whose info was already fetched. isNewTrackInfo compares against it to avoid
	 * refetching, and it survives recreation in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it, and
	 * the callbacks clear it on completion.
	 */
	MetadataTask pendingTask;
	/**
	 * Inflated once per dialog creation. updateTrackInfoViews fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is reapplied only when a description is
	 * shown, because that is when the content can scroll.
	 */
	int trackInfoScrollY;
	/**
	 * Set when the info dialog is shown and cleared by its OK button or cancel. It gates
	 * updateTrackInfoViews and the saving of the scroll offset.
	 */
	boolean showingTrackInfo;


	// Progress dialog
	//
	static final int DIALOG_PROGRESS_ID = 3;

	/**
	 * A single Toast is reused so that a rapid sequence of mode changes replaces the message
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Null until the options menu is created, or when the refresh entry was removed because
	 * needRefresh was false.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS_ID),
	 * because onPrepareDialog reads it to choose and start a task.
	 */
	AudioItem pendingItem;
	/**
	 * Set true when an instance is retained for a configuration change and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * Whether the refresh menu entry is kept. It is true only for expandable playlists and is
	 * saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True when a spinner start was requested before the menu existed.
	 */
	private boolean refreshPending;
	/**
	 * The last text passed to setTrackTitle. updateSeekBar and the receivers compare it with the
	 * no_track string to decide whether to overwrite it.
	 */
	private String statusText;



	// Service bindings
	//
	private AudioService audioService;
	/**
	 * Created in onStart and released in onStop, so broadcasts reach this screen only while it is
	 * started.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set in onServiceConnected, so it stays false between bindService and the connection
	 * callback.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so that onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * Null until the cache connection completes. Each cache action checks it and falls back to
	 * sending an intent to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private PlaylistLoader cacheListener;

	/**
	 * Cancelled in onStop so that the background pass stops touching activity state.
	 */
	private CacheSyncTask cacheSyncTask;

	// Menu items
	//
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which context-menu entries exist and also gate the handlers in
	 * onContextItemSelected. With these values, only sharing is offered.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Controls whether the share entry is pinned to the toolbar or removed from the menu.
	 */
	private boolean showShareAction = true;

	// Views
	//
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The cached views are nulled in onStop and looked up again lazily by the setters.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flips on each blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Created on the thread that constructs the activity. Metadata callbacks post their dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();

	// Display rotation at creation
	//
	private int lastRotation = -1;

	// Used if the Activity is started with an Intent that should automatically start
	// the given track in the playlist.
	//
	private int autoPlayTrack = -1;

	/**
	 * Maps a RingtoneManager type to its display label and throws for any other value. setAsSound
	 * only passes the three constants chosen in ensureWritePermission or
	 * onRequestPermissionsResult.
	 */
	private String getTypeLabel(int typeId)
	{
		String typeLabel = null;

		switch (typeId)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeId));
		}
	
		return typeLabel;
	}

	/**
	 * Returns true when no TelephonyManager is available, and false only when the device reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = false;
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasTelephony = true;
		}
	
		return hasTelephony;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
	 */
	private static boolean isStorageMounted()
	{
		boolean storageMounted = false;

		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			storageMounted = true;
		}

		return storageMounted;
	}

	/**
	 * The share item is either pinned as an always-shown action or removed. The refresh item is
	 * kept only for expandable lists, and a spinner request made before the menu existed is
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}


		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}
		

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * The current modes are resolved through getPlaylistMode and getRepeatMode, so the check marks
	 * follow the saved preferences. Any shuffle mode other than SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Playlist mode
		//
		MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeMenuItem != null)
		{
			SubMenu playlistModeSubMenu = playlistModeMenuItem.getSubMenu();
			if (playlistModeSubMenu != null)
			{
				// Get current playlist mode
				//
				int selectedPlaylistModeId = R.id.shuffle_mode_off;

				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode != Playlist.ShuffleMode.SEQUENTIAL)
				{
					selectedPlaylistModeId = R.id.shuffle_mode_on;
				}

				MenuItem menuItem = playlistModeSubMenu.findItem(selectedPlaylistModeId);
				if (menuItem != null)
				{
					// Mark the selected checkbox
					//
					menuItem.setChecked(true);
				}
			}
		}


		// Repeat mode
		//
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				// Get current repeat state
				//
				int selectedRepeatModeId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK leaves the "off" entry
				// checked.
				switch (repeatMode)
				{
				case ALL_TRACKS:
					selectedRepeatModeId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedRepeatModeId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				MenuItem menuItem = repeatModeSubMenu.findItem(selectedRepeatModeId);
				if (menuItem != null)
				{
					// Mark the selected checkbox
					//
					menuItem.setChecked(true);
				}
			}
		}


		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem)
	{
		boolean itemHandled = false;
		
		switch (aItem.getItemId())
		{
			case R.id.refresh:
				
				// The scroll position is saved first, so that refreshAdapter can restore it
				// through restoreListPosition once the expanded playlist arrives.
				saveListPosition();
				
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				itemHandled = true;
				break;
		
			case R.id.goto_current_track:
				// Scrolling happens only when the service is on this playlist and its current
				// index is valid. Otherwise the user gets the no_current_track toast.
				if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this,
								   R.string.no_current_track,
								   Toast.LENGTH_LONG).show();
				}
				itemHandled = true;
				break;

			case R.id.shuffle_mode_off:
				{
					// itemHandled stays false in both shuffle cases, so the item is also passed on
					// to super.onOptionsItemSelected.
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);	
				}
				break;

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;


			case R.id.repeat_mode_off:

				// Without a playlist the repeat mode is left unchanged and the item falls through
				// to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
	
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}

				break;
			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
						
			case R.id.stop:
				// The stop request goes to the service as an intent built from its own action and
				// class. The item counts as handled even when the service is not bound.
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(),
										  null,
										  this,
										  audioService.getClass());
					startService(i);
				}
									
				itemHandled = true;
				break;

			case R.id.share:
				
				String shareText = "";

				// The first choice is the service's now-playing text wrapped in listening_to, with
				// the remote URL appended after a space. For example, "Song A" becomes the
				// formatted listening_to text for "Song A", followed by a space and item.url.
				if (audioService != null &&
					audioService.hasTrack())
				{
					// Share the track that's playing, if possible
					//
					String title = audioService.getNowPlayingText();

					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, title);
						
						shareText = title;
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						if (item.isRemote())
						{
							if (shareText.length() > 0)
							{
								shareText = shareText + " ";
							}

							shareText = shareText + item.url;
						}
					}
				}
				
				else
				{
					// Reached only when the service is unbound or has no track. The playlist's
					// current item is then described by getShareText.
					if (playlist != null &&
						playlist.getCurrentIndex() != -1)
					{
						AudioItem playlistItem = playlist.getCurrentItem();

						shareText = getShareText(playlistItem);
					}
				}

				// The last fallback formats listening_to with the display name that ColorUtils
				// derives from accentColor.
				if (shareText.length() == 0)
				{
					// If all else failed...
					shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
				}

				// Send music!
				//
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				itemHandled = true;

				break;
		}
		
		return itemHandled ? true : super.onOptionsItemSelected(aItem);
	}

	/**
	 * Builds "title (album, artist, year)" using only the non-empty parts, separated by ", ", and
	 * appends the URL of remote items after a space. For example, title "Intro", empty album,
	 * artist "Band" and year "1999" give "Intro (Band, 1999)". With no title, only the URL is
	 * used. The result is always passed through listening_to.
	 */
	private String getShareText(AudioItem item)
	{
		String shareText = "";

		if (item != null)
		{
			// Get the title
			//
			String title = item.title;
			if (title != null &&
				title.length() > 0)
			{
				// Got a title, add the album, artist and date info if possible
				//

				String album = item.album;
				String artist = item.artist;
				String date = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);

				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasDate)
				{
					// We have something to append, so put together the
					// string with the metadata
					//

					title = title + " (";

					boolean hasFirst = false;

					if (hasAlbum)
					{
						title = title + album;
						hasFirst = true;
					}

					if (hasArtist)
					{
						if (hasFirst)
						{
							title = title + ", ";
						}

						title = title + artist;
						hasFirst = true;
					}

					if (hasDate)
					{
						if (hasFirst)
						{
							title = title + ", ";
						}

						title = title + date;
					}

					title = title + ")";
				}
			}

			// Add the url, if any
			//
			if ( title != null &&
				title.length() > 0)
			{
				if (item != null &&
					item.isRemote())
				{
					// We have a url, so append it to any title that's there
					//
					if (title.length() > 0)
					{
						title = title + " ";
					}

					title = title + item.url;
				}

				shareText = title;
			}
			else
			{
				// We didn't have any title, so use the url of the item
				//
				String url = "";

				if (item.url != null &&
					item.url.length() > 0)
				{
					url = item.url;
				}

				shareText = url;
			}
		}

		// Add the "listening to"
		//
		shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}


		
	/**
	 * True only when both the service and the local playlist exist and isSamePlaylist matches
	 * them. Most control paths use this test to decide between commanding the service and changing
	 * local state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playingThisPlaylist = false;

		if (audioService != null &&
			playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				playingThisPlaylist = true;
			}
		}

		return playingThisPlaylist;
	}

	/**
	 * The group id encodes the action and the item id carries the playlist position, which
	 * onContextItemSelected reads back. Groups used are 1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 info and 11 to 19 for cache and playback.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int tagPosition)
	{
		if (playlist == null)
		{
			// No playlist
			//
			return;
		}

		if (playlist.isValidIndex(tagPosition))
		{
			// Show the context menu
			//
			AudioItem item = playlist.getItem(tagPosition);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, tagPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set as ringtone
			//
			if (ringtoneEnabled)
			{
				// Only show Set as ringtone if there's telephony
				//
				if (hasTelephony())
				{
					// The ringtone entry is added only when hasTelephony returns true, matching
					// the check setAsSound repeats later.
					menu.add(1, tagPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}

			// Set as notification sound
			//
			if (notificationEnabled)
			{
				menu.add(2, tagPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			// Set as alarm sound
			//
			if (alarmEnabled)
			{
				menu.add(3, tagPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share track			
			//
			if (shareEnabled)
			{
				menu.add(4, tagPosition, 0, R.string.audio_context_menu_share);
			}

			// The second (index=1) and third (index=2) arguments are the groupId
			// and itemId, respectively. The fourth (index=3) argument is the order
			// (the order of the items in the menu, where 0 is no preference or lowest
			// menu index order).
			// The fifth ((index=4) is the display text, and can either be a string
			// resource id, or a String object.

			if (item != null)
			{
				// The cache entries need the item itself, so they are skipped for positions that
				// return no item.
				addCacheEntries(menu, tagPosition, item);
			}
		}
	}

	/**
	 * Offers what applies to the track's cache state: download (and play) a remote file that is
	 * not kept, cancel its download, play the kept copy or stream the file, pause, stop or
	 * restart the current track, and delete the kept copy.
	 */
	private void addCacheEntries(ContextMenu menu, int tagPosition, AudioItem item)
	{
		// "Current" means the service is on this playlist, this row is its current index, and
		// playback is not stopped. Because isPlayingThisPlaylist comes first in the short-circuit,
		// audioService is non-null whenever the later terms are evaluated.
		boolean current = isPlayingThisPlaylist() &&
						  playlist.isCurrentIndex(tagPosition) &&
						  !audioService.isStopped();

		if (item.isDownloadable())
		{
			// With no bound cache service, the state reads NONE and cached is false. Download
			// entries then depend only on CacheSettings.canDownload.
			CacheItem.CacheState state = (cacheService != null) ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
			boolean cached = (cacheService != null) && cacheService.has(item.url);

			// A queued or downloading item offers only cancel, never a second download.
			if (state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING)
			{
				// Cancel download
				//
				if (cacheService != null)
				{
					menu.add(13, tagPosition, 0, R.string.audio_context_menu_cancel_download);
				}
			}
			else if (!cached && CacheSettings.canDownload())
			{
				// Download and play, download
				//
				menu.add(11, tagPosition, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, tagPosition, 0, R.string.audio_context_menu_download);
			}

			// Rows that are not current get play (group 14) for a kept copy or stream (group 15)
			// otherwise. Both end up in playTrack.
			if (!current)
			{
				// Play the kept copy, or stream the file
				//
				if (cached)
				{
					menu.add(14, tagPosition, 0, R.string.audio_context_menu_play);
				}
				else
				{
					menu.add(15, tagPosition, 0, R.string.audio_context_menu_stream);
				}
			}

			if (cached)
			{
				// Delete download
				//
				menu.add(19, tagPosition, 0, R.string.audio_context_menu_delete_download);
			}
		}

		// For the current row, pause is offered only while audio is actually playing. Stop and
		// restart are always offered.
		if (current)
		{
			// Pause, stop and restart the current track
			//
			if (audioService.isPlaying())
			{
				menu.add(16, tagPosition, 0, R.string.audio_context_menu_pause);
			}

			menu.add(17, tagPosition, 0, R.string.audio_context_menu_stop);
			menu.add(18, tagPosition, 0, R.string.audio_context_menu_restart);
		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the playlist position
		//
		int savedPosition = item.getItemId();

		// -1 is never a playlist position, so such items belong to menus that super handles.
		if (savedPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Setting a sound takes two steps: the write-settings grant, then the storage permission
		// through ensureWritePermission, which calls setAsSound. The group number also serves as
		// the permission request code.
		case 1:
			// Ringtone
			//
			if (ringtoneEnabled)
			{

				// Requires write settings permission
				//
				if (canWriteSettings())
				{
					// Ensure that the external storage permission is granted
					//
					ensureWritePermission(1, savedPosition);
				}
				else
				{
					// Request write settings permission
					//
					requestWriteSettingsPermission(1, savedPosition);
				}
			}
			break;

		case 2:
			// Notification sound
			//
			if (notificationEnabled)
			{

				// Requires write settings permission
				//
				if (canWriteSettings())
				{
					// Ensure that the external storage permission is granted
					//
					ensureWritePermission(2, savedPosition);
				}
				else
				{
					// Request write settings permission
					//
					requestWriteSettingsPermission(2, savedPosition);
				}
			}
			break;

		case 3:
			// Alarm sound
			//
			if (alarmEnabled)
			{

				// Requires write settings permission
				//
				if (canWriteSettings())
				{
					// Ensure that the external storage permission is granted
					//
					ensureWritePermission(3, savedPosition);
				}
				else
				{
					// Request write settings permission
					//
					requestWriteSettingsPermission(3, savedPosition);
				}
			}
			break;

		case 4:
			// Share
			//
			if (shareEnabled)
			{

				Intent shareIntent = null;
				
				// The intent is only built when the chosen row yields an item. Each failure shows
				// its own toast instead.
				if (playlist == null)
				{
					Toast.makeText(this,
								   R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
				else
				{
					AudioItem playlistItem = playlist.getItem(savedPosition);
					
					if (playlistItem != null)
					{	
						String shareText = getShareText(playlistItem);
						
						if (shareText.length() == 0)
						{
							// If all else failed...
							shareText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
						}
					
						// Send music!
						//
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this,
									   R.string.error_could_not_get_selected_item,
									   Toast.LENGTH_LONG).show();
					}
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;

		case 6:
			// Track info
			//
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(savedPosition);
				if (playlistItem != null)
				{
					// pendingItem must be set before showDialog, because onPrepareDialog for the
					// progress dialog reads it to start the fetch.
					pendingItem = playlistItem;
					showDialog(DIALOG_PROGRESS_ID);
				}
			}
			break;

		case 11:
			// Start background download and play
			//
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(savedPosition);
				// Live streams cannot be downloaded, so the entry does nothing for them even if it
				// is shown.
				if (playlistItem != null &&
					playlistItem.isDownloadable() &&
					!playlistItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from PendingIntentIds.next().
					// Two PendingIntents with equal intents and the same code would otherwise
					// resolve to the same object.
					int requestCode = PendingIntentIds.next();
					Playlist currentPlaylist = playlist;

					// Setup play intent
					//
					String title = playlistItem.title;
					// The play intent names the track index, playlist id and manager prefix, so
					// the service can find the track once the download finishes, even after this
					// screen is gone.
					Intent playIntent = new Intent("com.mivorio.dev704580.app771072.audio.action.PLAY",
												   null,
												   this,
												   AudioService.class);

					playIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", savedPosition);
					playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_MANAGER_PREFIX",
										Audio372685_PlaylistManager.getPrefix());

					if (title != null &&
						!title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev704580.app771072.extra.TITLE", title);
					}

					// Setup load intent
					//
					Intent loadIntent = Audio372685_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					// A nested PendingIntent lets the service ask the manager to reload this
					// playlist's file if it needs the playlist again.
					playIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
																 PendingIntentIds.next(),
																 loadIntent,
																 0));

					// Setup play pending intent
					//
					PendingIntent playIntentPending = PendingIntent.getService(this,
																			   requestCode,
																			   playIntent,
																			   0);

					// Start download
					//
					if (playIntentPending != null)
					{
						// Start download via service
						//
						if (cacheService != null)
						{
							// Start download with play and play intent
							//
							cacheService.startDownload(playlistItem.url,
													   false,
													   true,
													   playIntentPending);
						}
						else
						{
							// When the cache service is not bound, the same request goes as a
							// DOWNLOAD intent with AUTOPLAY true and the play PendingIntent as the
							// trigger.
							Intent downloadIntent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD",
															   null,
															   getApplicationContext(),
															   AudioCacheService.class);

							downloadIntent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI",
													playlistItem.url);

							downloadIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY",
													true);

							downloadIntent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY_INTENT",
													playIntentPending);

							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this,
									   R.string.error_unable_to_start_audio_service,
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Start background download
			//
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(savedPosition);
				if (playlistItem != null &&
					playlistItem.isDownloadable() &&
					!playlistItem.type.isLiveStream())
				{
					// Start download via service
					//
					if (cacheService != null)
					{
						// Start download with no play intent
						//
						cacheService.download(playlistItem.url);
					}
					else
					{
						// The unbound fallback sends AUTOPLAY false and no play intent, so the
						// file is only kept.
						Intent intent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DOWNLOAD",
												   null,
												   getApplicationContext(),
												   AudioCacheService.class);

						intent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI",
										playlistItem.url);

						intent.putExtra("com.mivorio.dev704580.app771072.extra.AUTOPLAY",
										false);

						startService(intent);
					}

				}
			}
			break;

		case 13:
			// Cancel download
			//
			if (playlist != null && cacheService != null)
			{
				// Cancel the download with this url
				//
				AudioItem playlistItem = playlist.getItem(savedPosition);
				if (playlistItem != null)
				{
					cacheService.cancelDownload(playlistItem.url);
				}
			}
			break;

		case 14:
			// Start streaming and playing
			//
			{
				// Start playback via service
				//
				playTrack(savedPosition);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case 15:
			// Start streaming
			//
			{
				playTrack(savedPosition);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case 16:
			// Pause
			//
			{
				// Pause applies only when this row is the service's current track on this
				// playlist. Retries are reset and resume disabled before the pause intent is sent.
				boolean playThis = false;

				if (audioService != null &&
					playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(savedPosition))
						{
							playThis = true;
						}
					}
				}

				if (playThis)
				{
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass()));
				}
			}
			break;

		case 17:
			// Stop
			//
			{
				// Uses the same current-row test as pause, with the stop action.
				boolean playThis = false;

				if (audioService != null &&
					playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(savedPosition))
						{
							playThis = true;
						}
					}
				}

				if (playThis)
				{
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
				}
			}
			break;

		case 18:
			// Reset
			//
			if (audioService != null &&
				playlist != null)
			{
				boolean resetDone = false;

				// If this row is the track the service is on, playback is sought back to 0. The
				// cache keeps no stored position, so otherwise the rows are only redrawn, and
				// only when the cache service is bound.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(savedPosition))
				{
					audioService.retryCount = 0;
					audioService.setResumeEnabled(false);
					audioService.seekTo(0);

					resetDone = true;
				}
				else if (cacheService != null)
				{

					resetDone = true;
				}

				if (resetDone)
				{
					// Immediately reflect properties in playlist adapter
					//
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Delete
			//
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(savedPosition);
					if (playlistItem != null)
					{
						// A bound service deletes directly. Otherwise a DELETE intent carrying the
						// URL asks AudioCacheService to do it.
						if (cacheService != null)
						{
							// Delete cached items
							//
							cacheService.deleteCachedFile(playlistItem.url);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev704580.app771072.AudioCache.action.DELETE",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);

							intent.putExtra("com.mivorio.dev704580.app771072.extra.FROM_URI",
											playlistItem.url);

							startService(intent);
						}
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

		/**
		 * Checks run in order: storage mounted, playlist present, valid position, not a live
		 * stream, and telephony when the type is a ringtone. Only then are the item, the playlist
		 * folder and the type handed to SetRingtoneService. Each failed check shows its own toast.
		 */
		private void setAsSound(int savedPosition, int soundType)
		{
			// Ensure external storage media is mounted
			//
			if (isStorageMounted())
			{
				if (playlist != null)
				{
					AudioItem ringtoneItem = null;

					if (playlist.isValidIndex(savedPosition))
					{
						// Track is valid, get the item
						//
						ringtoneItem = playlist.getItem(savedPosition);
					}

					if (ringtoneItem != null)
					{
						// Do some checks, then start the service to download and set it
						//

						if (ringtoneItem.type.isLiveStream())
						{
							Toast.makeText(this,
										   getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)),
										   Toast.LENGTH_LONG).show();
						}
						else if (!hasTelephony() &&
								 soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
										   R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
							intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
								   R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)),
						   Toast.LENGTH_LONG).show();
			}
		}


	/**
	 * If the permission is already granted, the sound is set at once and the pending fields
	 * cleared. With a rationale due, a dialog explains first. Otherwise the system request starts
	 * directly, and the answer arrives in onRequestPermissionsResult.
	 */
	private void ensureWritePermission(int action, int position)
	{
		// Save action and position fields so they can be used
		// to handle the permission request callback.
		//
		pendingRequestCode = action;
		// pendingRequestCode stores the action group (1 ringtone, 2 notification, 3 alarm), which
		// is also the permission request code, and pendingPermissionPosition the playlist
		// position. Both go back to -1 once the flow finishes or is abandoned.
		pendingPermissionPosition = position;

		// Check if the storage permission has already been granted
		//
		boolean alreadyGranted =
			(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			 PackageManager.PERMISSION_GRANTED);

		if (alreadyGranted)
		{
			// Permission has been granted, set the sound for the action
			//
			switch (action)
			{
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingPermissionPosition = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
 			// Explain and request the permission
			//
			showPermissionDialog(getString(R.string.file_save_permission_request),
					  new DialogInterface.OnClickListener()
					  {
						  @Override
						  public void onClick(DialogInterface dialog, int which)
						  {
							  switch (which)
							  {
								  case DialogInterface.BUTTON_POSITIVE:
								  {
									  // The request code comes from the pendingRequestCode field,
									  // so onRequestPermissionsResult can map it back to a sound
									  // type.
									  ActivityCompat.requestPermissions(Audio372685.this,
									  									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									  									pendingRequestCode);
								  }
								  break;

								  case DialogInterface.BUTTON_NEGATIVE:
								  default:
								  {
									  pendingRequestCode = -1;
									  pendingPermissionPosition = -1;
								  }
								  break;

							  }
						  }
					  },
					  new DialogInterface.OnCancelListener()
					  {
						  @Override
						  public void onCancel(DialogInterface dialog)
						  {
							  pendingRequestCode = -1;
							  pendingPermissionPosition = -1;
						  }
					  });

		}
		else
		{
			// Show the permission request dialog and wait for the response in the callback
			//
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  action);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. A
	 * cancel by back press or outside touch goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
						   DialogInterface.OnClickListener onClickListener,
						   DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertBuilder =
				new android.support.v7.app.AlertDialog.Builder(this);

		alertBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);

		alertBuilder.create().show();
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm, using the position saved earlier. The
	 * pending fields are reset after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				//
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				//
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				//
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionPosition = -1;

	}

	/**
	 * Before Android M the write-settings grant does not exist, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean retVal = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			retVal = Settings.System.canWrite(this);
		}

		return retVal;
	}

	/**
	 * OK opens the system screen for this package with request code 50. When the user returns,
	 * onActivityResult re-checks the grant and resumes ensureWritePermission with the saved action
	 * and position.
	 */
	private void requestWriteSettingsPermission(int currentPendingRequestCode, int currentPendingPermissionPosition)
	{
		// Save action and position fields so they can be used
		// to handle the settings result.
		//
		pendingRequestCode = currentPendingRequestCode;
		pendingPermissionPosition = currentPendingPermissionPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				  new DialogInterface.OnClickListener()
				  {
					  @Override
					  public void onClick(DialogInterface dialog, int which)
					  {
						  switch (which)
						  {
							  case DialogInterface.BUTTON_POSITIVE:
							  {
								  // Open the write settings screen
								  //
								  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								  // The package in this URI decides which app's toggle the
								  // settings screen shows.
								  intent.setData(Uri.parse("package:com.mivorio.dev704580.app771072"));
								  startActivityForResult(intent, 50);
							  }
							  break;

							  case DialogInterface.BUTTON_NEGATIVE:
							  default:
							  {
								  pendingRequestCode = -1;
								  pendingPermissionPosition = -1;
							  }
							  break;

						  }
					  }
				  },
				  new DialogInterface.OnCancelListener()
				  {
					  @Override
					  public void onCancel(DialogInterface dialog)
					  {
						  pendingRequestCode = -1;
						  pendingPermissionPosition = -1;
					  }
				  });
	}

	/**
	 * The pending fields are cleared at once, so a later cancel has nothing to cancel. The dialog
	 * work is posted through the handler so it runs on that handler's thread: remove the progress
	 * dialog, fill the fields, scroll to the top, then show the info dialog.
	 */
	void onMetadataLoaded(final AudioItem item, final StreamInfo streamInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_ID);

					setTrackInfo(item, streamInfo);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(Audio372685.DIALOG_TRACK_INFO_ID);

					isNewTrackInfo(item.url);
				}
			});
		}
	}

	/**
	 * With stream info, the title becomes the item title, a blank line, then the song title, for
	 * example "Radio X", empty line, "Tune". A five-line status block follows, with status
	 * non-zero meaning online. Artist, album and year are always emptied, so those sections hide.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		if (streamInfo != null &&
			streamInfo != StreamInfo.empty())
		{
			String lineSep = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSep +
							lineSep +
							streamInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Add the stream status items
			//
			trackInfoShoutcast =
					getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							lineSep + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
							lineSep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
							lineSep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
							lineSep + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			// There was an error
			//
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}

	@Override
	void prepareTrackInfoDialog()
	{
		// New info always opens scrolled to the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Returns false for a null URL or one equal to lastBadHtml. onPrepareDialog then shows the
	 * existing info instead of fetching again.
	 */
	private boolean isNewTrackInfo(String url)
	{
		boolean isNew = (url != null && !url.equals(lastBadHtml));

		return isNew;
	}

	/**
	 * Managed dialogs are created once per id and reused, with onPrepareDialog running before each
	 * show. The info dialog keeps its inflated view in trackInfoView, and cancelling the progress
	 * dialog cancels the running task.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						  {
							  @Override
							  public void onClick(DialogInterface dialog, int id)
							  {
								  showingTrackInfo = false;
							  }
						  });

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
						  {
							  @Override
							  public void onCancel(DialogInterface dialog)
							  {	showingTrackInfo = false;
							  }
						  });

				dialog = builder.create();
			}
			break;

			case DIALOG_PROGRESS_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
												   {
													   @Override
													   public void onCancel(DialogInterface dialog)
													   {
														   // Cancel the metadata task
														   //
														   if (pendingTask != null)
														   {
															   pendingTask.cancel(true);
															   pendingTask = null;
															   pendingItem = null;

															   removeDialog(DIALOG_PROGRESS_ID);
														   }
													   }
												   });
			}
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
	void updateTrackInfoViews()
	{
				// Each section is shown only when its text is non-empty, and otherwise its
				// heading, divider and text are set to GONE. The saved scroll offset is reapplied
				// only when a description is shown.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set up track info
					//
    				// Title
                    //
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							// An empty or null title shows the track_has_no_title string instead
							// of a blank line.
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}



					// Artist
					//
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView metadataTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setText(trackInfoArtist);
							metadataTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide elements
						//
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setVisibility(View.GONE);
						}
					}

					// Album
					//
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					metadataTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setText(trackInfoAlbum);
							metadataTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide elements
						//
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setVisibility(View.GONE);
						}
					}

					// Year
					//
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					metadataTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setText(trackInfoYear);
							metadataTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide elements
						//
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					//
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					metadataTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setText(trackInfoShoutcast);
							metadataTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide elements
						//
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setVisibility(View.GONE);
						}
					}

					boolean restoreScrollY = false;

					// Description
					//
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					metadataTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setText(trackInfoDescription);
							metadataTextView.setVisibility(View.VISIBLE);

							restoreScrollY = true;
						}
					}
					else
					{
						// Hide elements
						//
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (metadataTextView != null)
						{
							metadataTextView.setVisibility(View.GONE);
						}
					}

					if (restoreScrollY)
					{
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting delays the scroll until after the ScrollView has laid out
							// its new text. Scrolling earlier would be limited by the old content
							// height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
	}

	/**
	 * For the info dialog, the views are refreshed from the fields. For the progress dialog,
	 * pendingItem chooses the fetch: stream info for live streams, asset metadata for bundled
	 * files, artwork lookup for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Always call super
		//
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				updateTrackInfoViews();
				}

				break;

			case DIALOG_PROGRESS_ID:

				// Start looking for the track info
				//
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream())
					{
						// Start streaminfo task
						//
						if (isNewTrackInfo(item.url))
						{
							pendingItem = item;

							StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio372685DownloadListener(this, item));
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.url});
						}
						else
						{
							// We already tried to get the same info last time.
							// so assume that we've got everything we're going to get
							//
							handler.post(new Audio372685ShowInfoTask(this, item));
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoListener listener = new Audio372685TrackInfoCallback(this, item);

						// Assets are read through a file descriptor. For example, folder
						// "Audio372685/playlist_10" and URL "a.mp3" open
						// "Audio372685/playlist_10/a.mp3".
						if (item.isAsset())
						{
							AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
							pendingTask = metadataTask;

							try
							{
								// Build the asset path for this track
								//
								String currentFilePath = item.url;
								String playlistPath = this.playlist.folder;

								if (playlistPath != null && !"".equals(playlistPath))
								{
									currentFilePath = playlistPath + "/" + currentFilePath;
								}

								// openFd throws an IOException when the asset is missing and also
								// when the asset is stored compressed in the package.
								metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(currentFilePath)});
							}
							catch (IOException e)
							{
								// Asset not found
								//
								e.printStackTrace();

								// On failure the pending state is cleared, and the progress
								// dialog is dropped, posted, with a toast that says so.
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Audio372685ErrorTask(this));
								}
							}
						}
						else
						{
							ArtworkTask artworkTask = new ArtworkTask(listener);
							pendingTask = artworkTask;

							artworkTask.execute(new String[]{item.url});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// Without a pending item there is nothing to fetch. The removal is posted
						// so it runs after the current show call returns.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_PROGRESS_ID);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used for the write-settings screen. If the grant is now present
		// and a choice is pending, the flow continues with the storage permission. Otherwise the
		// pending choice is dropped.
		if (requestCode == 50)
		{
			// Returned from the write settings screen
			//
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionPosition != -1)
				{
					ensureWritePermission(pendingRequestCode, pendingPermissionPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * -1 means no toolbar colour, so the controls keep their background. The item colour is still
	 * applied, and -1 there makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int itemColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(itemColor);
	}

	private int toolbarColor;

	private int activeColor = -2147483648 + 536870911;
	private int inactiveColor = -2147483648 + 536870911;

	/**
	 * The active colour comes from the passed item colour, or from the toolbar theme's light or
	 * dark foreground when -1 is passed. The inactive colour is a secondary shade of the active
	 * one, or equal to it when no toolbar theme is found.
	 */
	private void applyThemeColors(int itemColor)
	{
		if (itemColor == -1)
		{
			// Get the color for the correct theme
			//
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.isDarkStyle(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = itemColor;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// Derive the inactive color from the toolbar theme and the active color
			//
			inactiveColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.isDarkStyle(this, toolbarTheme), activeColor);
		}




		// Playback controls
		//
		final ImageView playControl = (ImageView)findViewById(R.id.play);
		if (playControl != null)
		{
			playControl.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseControl = (ImageView)findViewById(R.id.pause);
		if (pauseControl != null)
		{
			pauseControl.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(activeColor);
		}


		final ImageView prevControl = (ImageView)findViewById(R.id.prev);
		if (prevControl != null)
		{
			prevControl.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextControl = (ImageView)findViewById(R.id.next);
		if (nextControl != null)
		{
			nextControl.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Indicators
		//
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		// The indicators start with the inactive colour. updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		if (indicator != null)
		{
			indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		time = (TextView)findViewById(R.id.time_total);
		if (time != null)
		{
			time.setTextColor(activeColor);
		}


	}

	// --------------------------------------------------------------------------------------
    //  Ad reception handlers
	// --------------------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reads the player type, binds the audio service unless a bind is already bound or pending,
	 * binds the cache service, and registers three local receivers. updateSeekBar runs before the
	 * connection callbacks, so it usually shows the idle state until onServiceConnected refreshes
	 * it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the player type preference
		//
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service
		//
		if (!serviceBound)
		{
			if (bindRequested)
			{
			}
			else
			{
				// Set before bindService, so a second onStart during the pending connection does
				// not bind again.
				bindRequested = true;
				Intent bindIntent = new Intent("com.mivorio.dev704580.app771072.audio.action.START",
											   null,
											   this,
											   AudioService.class);
				bindIntent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);

				bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Bind the audio cache service
		//
		if (!cacheBound)
		{
			// cacheBound is set only in the connection callback, so nothing marks this bind as
			// pending.
			bindService(new Intent("com.mivorio.dev704580.app771072.AudioCache.action.START",
								   null,
								   this,
								   AudioCacheService.class),
						cacheConnection,
						Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev704580.app771072.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app771072.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev704580.app771072.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();


		// For expandable lists, the manager's saved status decides the next step on return.
		// EXPANDED expands again, SAVED loads the file with the one-day maximum age, and any other
		// status leaves the list as is.
		if (playlistExpandable)
		{
			AdHelper.resume();

			// Check the status to see if the playlist was successfully expanded
			//
			PlaylistStatus status = Audio372685_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(CACHE_EXPIRY_TIME);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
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

		// Saving on every pause means the list position survives both leaving the screen and a
		// refresh.
		saveListPosition();

		configChanging = false;
	}


	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * cache sync, releases both bindings and all receivers, and drops the cached views so the next
	 * start looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio372685_PlaylistManager.isSavingOrExpanding(this))
		{
			// Ensure the playlist is saved
			//
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	
		// Unbinding also resets bindRequested so the next onStart binds again. A bind still
		// waiting for its connection is released too.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;

			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// Stop any pending metadata task
		//
		if (pendingTask != null)
		{
			// Cancelled here so a late callback does not show dialogs on a destroyed activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
		// The blink timer is stopped so it no longer toggles the current-time view after the
		// activity is gone.
		blinkTimer.stop();

		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being replaced because of a configuration change. onPause
		// clears the mark.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);

		// Save information about any pending track info request
		//
		if (pendingItem != null)
		{
			saveState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Save information about the bad html to avoid continually fetching it
		//
		saveState.putString("LastBad7Html", lastBadHtml);

		// Save information about the trackinfo dialog
		//
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// whatever value the field holds is not written.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh status
		//
		saveState.putBoolean("StartProgressWhenActionReady", refreshPending);

		// Save refresh action setting
		//
		saveState.putBoolean("NeedRefreshAction", needRefresh);

		// Save playlist expandable setting
		//
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save current track title status text
		//
		saveState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before being widened to long.
	 */
	private static final long CACHE_EXPIRY_TIME = (1000 * 60 * 60 * 24); // milliseconds * seconds * minutes * hours = 1 day



	
	/**
	 * The manager receives a playlist with no tracks that carries the folder, modes and id, so the
	 * expanded list inherits them. The four resource array ids give the track data, and saving
	 * after expansion is requested. The spinner stops when the receiver sees EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.action.EXPAND",
										 null,
										 getApplicationContext(),
										 Audio372685_PlaylistManager.class);

		// Save the current playlist to the service so we get the shuffle mode, repeat mode etc.
		//
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio372685/playlist_10";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();

		Playlist tempPlaylist = playlistBuilder.build();
		Audio372685_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILES_RES_ID",
							  R.array.Audio372685_track_files);

		expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TITLES_RES_ID",
							  R.array.Audio372685_track_titles);

		expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							  R.array.Audio372685_track_descriptions);

		expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							  R.array.Audio372685_track_types);

		expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME",
							  PLAYLIST_FILENAME);

		expandIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							  true);

		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist, followed by a scroll
	 * restore. A requested auto-play track takes priority over playFirstPending. Playback starts
	 * only if the service is stopped, or paused on another playlist, and both requests are cleared
	 * either way.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			// Cannot set adapter until recyclerView has been set
			//
			return;
		}

 		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
														  this,
														  this,
														  playlist,
														  R.layout.audio_list_row_audio372685);
			recyclerView.setAdapter(adapter);

		}
		else
		{
			// The adapter is already set
			//
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				// Update the adapter with the new playlist
				//
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position from the shared preferences
		//
		restoreListPosition();

		// Start playing if appropriate.
		//
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Track in playlist to play has been set by Intent
				//
				boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

				// For example, with the service paused on this same playlist, nothing plays and
				// the paused position is kept.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				// Reset the autoplay track field so we don't keep on
				// playing this particular track in this playlist.
				//
				autoPlayTrack = -1;
				playFirstPending = false;
			}
			else if (playFirstPending)
			{
				boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(0);
				}

				playFirstPending = false;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and saves the
	 * enum name under REPEAT_MODE. The menu passes a null message, so only the indicator button
	 * shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save to shared prefs to restore on startup
		//
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show a toast with the new mode
		//
		if (message != null &&
			message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shuffling reorders the local list and redraws it. The service's playlist is reshuffled too,
	 * unless hasSameOrder says the two already share an order, in which case its existing shuffle
	 * is kept.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist mediaPlaylist = null;
		if (audioService != null)
		{
			mediaPlaylist = audioService.getPlaylist();
		}
		
		if (mediaPlaylist != null)
		{
			mediaPlaylist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;

				if (playlist != null)
				{
					if (mediaPlaylist.hasSameOrder(playlist))
					{
						// The two playlists are the same, so allow the
						// mediaplayer list to keep its shuffle list.
						//
						shuffle = false;
					}
				}

				if (shuffle)
				{
					mediaPlaylist.shuffle();
				}
			}
		}


		updateShuffleIndicator(playlistMode);

		// Save it
		//
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// Show a toast with the new value
		//
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
													
	/**
	 * A named preferences file holds the modes, separate from the activity's default preferences
	 * used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev704580.app771072.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Missing entries default to OFF. valueOf throws if a stored name does not match a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		return repeatMode;
	}




	private Playlist.ShuffleMode readSavedPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return playlistMode;
	}

	/**
	 * The saved value wins. The playlist's or the service's mode is consulted only when
	 * readSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();

		if (repeatMode == null)
		{
			repeatMode = Playlist.RepeatMode.OFF;

			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = readSavedPlaylistMode();

		if (playlistMode == null)
		{
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;

			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}

		}

		return playlistMode;
	}

	
	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead.
	 */
	private void loadPlaylist(long cacheExpireTime)
	{
		Intent loadIntent = new Intent("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio372685_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME",
							PLAYLIST_FILENAME);

		loadIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.MAX_AGE_MILLISECS",
							cacheExpireTime);

		startService(loadIntent);
	}


	/**
	 * The playlist is handed over through a static setter before the SAVE intent starts, so the
	 * manager reads whatever playlist is set at that moment.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.action.SAVE",
										   null,
										   this,
										   Audio372685_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.FILENAME",
								PLAYLIST_FILENAME);

		// Give the service the playlist to save
		//
		Audio372685_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	
	/**
	 * These keys live in the activity's default preferences, not in the named file that getPrefs
	 * returns.
	 */
	private static final String EXTRA_LIST_INDEX = "listIndex";
	private static final String EXTRA_PLAYER_STATE = "playerState";
	private static final String EXTRA_CURRENT_TRACK = "currentTrack";

	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Defaults to 0, so the first visit starts at the top of the list.
			int index = preferences.getInt(EXTRA_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). With a
	 * playlist, it also stores the playback state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Save the scroll position to a shared preference
			//
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == RecyclerView.NO_POSITION)
			{
				scrollPosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(EXTRA_LIST_INDEX, scrollPosition);

					// Save player state
					//
					if (playlist != null)
					{
						editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	// Receives list interaction events
	//
	@Override
	public final void onItemClick(int adapterPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (adapterPosition < 0)
		{
			// Invalid position
			//
			return;
		}

		// Play the track by service
		//
		playTrack(adapterPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	
	/**
	 * Sets the current index, takes the item from the adapter at the same position, and hands the
	 * playlist to the service. Resetting retries and disabling resume makes playback start from
	 * the beginning, and the track index travels in the play intent.
	 */
	private void playTrack(int trackPos)
	{
		// Update the current position
		//
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackPos);
		}

		// Pass playlist item to the service to play
		//
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playlistItem = null;
		if (adapter != null)
		{
			playlistItem = adapter.getItem(trackPos);
		}

		if (playlistItem != null && audioService != null)
		{
		   	audioService.setPlaylist(playlist);

			// Force play from starting position
			//
			audioService.retryCount = 0;
			audioService.setResumeEnabled(false);

			// Send intent to start track
			Intent startIntent = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
			startIntent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", trackPos);
			startService(startIntent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			titleView = null;

			// If the binding was lost, the same start intent is used to bind again, so
			// audioService and the UI stay connected.
			if (!serviceBound)
			{
				// Bind the service so we can use the broadcasts to update the UI
				//
				bindRequested = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update the seekbar
				//
				updateSeekBar();
			}
		}
	}

	// Service connection
	//
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// The service comes out of the binder through its reference holder. Once the UI is
		// refreshed, the local playlist is reconciled with the service's playlist, any requested
		// auto-play runs, and the indicators are updated.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			isSeekTracingEnabled();

			// A service that is paused on this playlist starts the time label blinking right away.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				// Check if the service has the right playlist,
				// and if not, give it the correct playlist
				//
				Playlist mediaPlaylist = audioService.getPlaylist();

				// A null or empty service playlist is replaced by ours. A different non-empty
				// playlist is neither adopted nor replaced.
				if (mediaPlaylist != null && mediaPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(mediaPlaylist))
					{
						// Adopting the service's instance means later changes to the current index
						// or shuffle order on either side are seen by both.
						playlist = mediaPlaylist;

						audioService.retryCount = 0;
						audioService.setResumeEnabled(isCacheTracingEnabled());
						isCacheTracingEnabled();

						// Update the adapter to use this playlist
						//
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(mediaPlaylist);
						}
					}
				}
				else
				{
					// Force the service to use this playlist
					//
					audioService.setPlaylist(playlist);

					// Reset track and begin position
					//
					audioService.retryCount = 0;
					audioService.setResumeEnabled(isCacheTracingEnabled());
				}

				isCacheTracingEnabled();

				// The auto-play track takes priority over the play-first request, and both are
				// cleared after one attempt.
				if (autoPlayTrack >= 0)
				{
					// A track in the playlist to play has been set by an Intent
					//
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					// Play the default track, track 0
					//
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Update the indicators
			//
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * The connection opens the shared cache file and merges this screen's file into it, then
	 * starts a CacheSyncTask to reconcile this playlist's rows with the files on disk and with
	 * playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Open the cache files
			//
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio372685_cache.dat");

			isCacheTracingEnabled();

			// Bring the cache states of this list's tracks up to date with the files and with
			// playback
			//
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio372685.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			cacheListener = null;

			isCacheTracingEnabled();
		}
	};

	/**
	 * Leaves the time label visible. It does nothing while the label has not yet been looked up.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null &&
			currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible. startBlink runs it while the
	 * service is paused on this playlist.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, and reposts itself after 1000 ms only while the service
	 * is playing, so it stops on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Check the current position and update the UI as appropriate
			//
			if (audioService == null)
			{
				return;
			}


			if (seekBar != null)
			{
				int currentPos = audioService.getCurrentPosition();
				if (currentPos != -1)
				{
					seekBar.setProgress(currentPos);

					setCurrentTime(TimeFormat.format(currentPos));
				}
				else
				{
					seekBar.setProgress(currentPos);

					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Continue updating the progress bar
					//
					seekBar.postDelayed(progressUpdater, 1000);
				}

				return;
			}

			isSeekTracingEnabled();
		}
	};


	/**
	 * Pause shows only while playing on this playlist. In every other case the play button shows.
	 */
	private void setPlayPauseVisible(boolean isPlaying)
	{
		// Show pause only if playing and playing the current track
		//
		boolean thisIsCurrentPlayingItem = false;

		if (isPlaying)
		{
			if (isPlayingThisPlaylist())
			{
				thisIsCurrentPlayingItem = true;
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (thisIsCurrentPlayingItem)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (thisIsCurrentPlayingItem)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	



	/**
	 * The seek bar is enabled only while the service is on this playlist. The max comes from the
	 * duration, and the title is filled when missing or showing no_track. A user drag seeks the
	 * service and updates the time. Otherwise everything resets to 0:00 with the no_track title.
	 */
	private void updateSeekBar()
	{
		// Update the seekbar
		//
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Get the current duration and progress and set
					// the progress accordingly
					//
					seekBar.setMax(audioService.getDuration());

					// The service text replaces the title only when no title view is cached,
					// nothing is stored, or the stored text is the no_track string, so an error
					// message stays visible.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);

						setCurrentTime(TimeFormat.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int durationMillis = audioService.getDuration();
					if (durationMillis != -1)
					{
						setTotalTime(TimeFormat.format(durationMillis));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Ensure that the progress updater is running
						//
						seekBar.postDelayed(progressUpdater, 1000);

					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	
	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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
	}

	/**
	 * The total-time view is looked up on first use and reused afterwards.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}


	/**
	 * The text is stored before the view is touched, so it survives in statusText and the saved
	 * bundle even when the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		// Save for later
		//
		statusText = title;

		// Update title view
		//
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// Play hands our playlist to the service and plays its current index, or index 0 when no
		// playlist exists. Retries are reset, but resume is not disabled here, unlike playTrack.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
										   null,
										   this,
										   audioService.getClass());
				intent.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on this playlist it moves the track. Otherwise only the local
			// current index moves and the list is redrawn.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(),
										null,
										this,
										audioService.getClass()));
			}
			else if (playlist != null)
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
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(),
										null,
										this,
										audioService.getClass()));
			}
			else if (playlist != null)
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
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved mode
			// and shows the matching toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through the repeat modes
			//
			switch (getRepeatMode())
			{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

	// Gives the service the new playlist, keeping its current track where possible
	//
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist.
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist mediaPlaylist = audioService.getPlaylist();
		if (mediaPlaylist != null)
		{
			Playlist.verifyState();

			// This compares with the playlist field, which both callers have already set to
			// newPlaylist. It leaves early when the service's playlist is a different playlist
			// altogether.
			if (!mediaPlaylist.matches(playlist))
			{
				if (!mediaPlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}

				// Attempt to match up the currently playing item
				//
				int itemIndex = mediaPlaylist.getCurrentIndex();

				// The service's index is trusted only if the item at that index is the one
				// playing. Otherwise the playing item is searched for in the new list, first as an
				// item and then by URL. A result of -1 leaves the new list's index alone.
				if (itemIndex == -1 || !AudioItem.isSameTrack(mediaPlaylist.getItem(itemIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						itemIndex = newPlaylist.indexOf(currentItem);

						if (itemIndex == -1)
						{
							itemIndex = newPlaylist.indexOf(currentItem.url);
						}
					}
					else
					{
						itemIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(itemIndex))
				{
					newPlaylist.setCurrentIndex(itemIndex);
				}
			}

			// Copying the state keeps the rows' playback icons in line with what the service is
			// doing.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);

		// Always restart when the playlist changes
		//
		audioService.retryCount = 0;
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks that the file exists in the
	 * cache directory. CacheSyncTask calls this from its background thread.
	 */
	boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null &&
			   fileName != null &&
			   fileName.length() > 0 &&
			   new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	// Fixed flag values
	//
	private static boolean isStateTracingEnabled()
	{
		return true;
	}

	private static boolean isSeekTracingEnabled()
	{
		return false;
	}

	private static boolean isTextTracingEnabled()
	{
		return true;
	}

	private static boolean isCacheTracingEnabled()
	{
		return false;
	}


	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's copy, apply the saved
	 * modes, sync the service and refresh the list. NOT_LOADED starts an expansion, and of the
	 * error statuses only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, and also true when the service has no playlist at all.
				// In both cases the service is given the new list below.
				boolean isPlayingThisPlaylist = (audioService != null &&
												 (audioService.getPlaylist() == null ||
												  audioService.getPlaylist().isSamePlaylist(playlist)));

				// Use the current repeat and shuffle modes
				//
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio372685_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIndicators();

					// After a load, the list is written back through the manager so the file keeps
					// the modes just applied.
					savePlaylist();

					// Now update the audio service
					//
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);

						audioService.retryCount = 0;
					}

					isStateTracingEnabled();

					updateSeekBar();

					isSeekTracingEnabled();

					// Blinking resumes here because the new playlist may be the one the service
					// was paused on.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}

					isCacheTracingEnabled();
				}
			}
			else if ("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				//
				expandPlaylist();
			}

			else if ("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist was successfully expanded
				//
				boolean isPlayingThisPlaylist = (audioService != null &&
												 (audioService.getPlaylist() == null ||
												  audioService.getPlaylist().isSamePlaylist(playlist)));

				// Use the current repeat and shuffle modes
				//
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio372685_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIndicators();

					// Now update the audio service
					//
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);

						audioService.retryCount = 0;
					}

					isCacheTracingEnabled();
				}

				// Stopped even if the manager returned no playlist, so the spinner never stays on
				// after an expansion finishes.
				stopRefreshSpinner();
			}

			else if ("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist was saved.
			}
			else if ("com.mivorio.dev704580.app771072.Audio372685.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev704580.app771072.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// valueOf throws if the status string does not name a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
					switch (playlistStatus)
					{
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
		// the active colour, and ALL_TRACKS the plain icon in the active colour.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// Set the repeat mode icon
			//
			switch (repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

				break;

			case ONE_TRACK:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);	
				break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL sets the shuffle icon in the inactive colour. SHUFFLE only retints the
		// current drawable with the active colour.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// Set the shuffle icon
			//
			switch (shuffleMode)
			{
			case SEQUENTIAL:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);



				break;

			case SHUFFLE:
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:

				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);


				break;
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED maps the
	 * state name to the controls, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
	 * sets the title, and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev704580.app771072.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.STATE");
					intent.getIntExtra("com.mivorio.dev704580.app771072.extra.PLAYER_TYPE", 0);

					// valueOf needs the extra to name an AudioService.PlaybackState constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
					// Preparing shows the pause button and zeroes the progress before any position
					// arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayPauseVisible(true);

						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// Stopped clears the title to "" unless it already shows the no_track text,
					// keeping that placeholder.
					case Stopped:

						// Clear the progress indicator
						//
						resetProgress();

						setPlayPauseVisible(false);

						stopBlink();

						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					// updateSeekBar restarts the per-second updater, which stopped posting itself
					// while playback was not running.
					case Playing:

						isStateTracingEnabled();

						updateSeekBar();

						setPlayPauseVisible(true);

						stopBlink();
						break;

					case Paused:
						// Set the play button
						//
						setPlayPauseVisible(false);

						startBlink();
						break;

					default:
						break;
					}

					// Refresh the adapter to update icons and such
					//
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev704580.app771072.broadcast.POSITION_CHANGED".equals(action))
				{
					// Update the seekbar
					//
					if (seekBar != null)
					{
						int seekPos = intent.getIntExtra("com.mivorio.dev704580.app771072.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPos);

						setCurrentTime(TimeFormat.format(seekPos));
					}
					else
					{
						isSeekTracingEnabled();
					}
				}
				else if ("com.mivorio.dev704580.app771072.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isTextTracingEnabled();

					// Update the text field with the current track
					//
					String nowPlaying = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. A real title arriving while
					// stopped is replaced by "" if the screen already shows a real title.
					if (nowPlaying != null &&
						nowPlaying.length() != 0)
					{
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					else
					{
						nowPlaying = getString(R.string.no_track);
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev704580.app771072.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev704580.app771072.broadcast.ERROR".equals(action))
				{
					String errorMsg = intent.getStringExtra("com.mivorio.dev704580.app771072.extra.ERROR_MESSAGE");
					if (errorMsg != null)
					{
						setTrackTitle(errorMsg);
					}
				}

			}
		}
	}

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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheTracingEnabled();
		}
	}

	/**
	 * If the menu exists, the refresh item's action view is expanded. Otherwise the request is
	 * stored so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	
			
			refreshPending = false;
		}
		else
		{
			// Menu has not been created yet
			//
			refreshPending = true;
		}
	}
	
	/**
	 * Clears refreshPending in every case, so a stop that comes before the menu exists also
	 * cancels the stored start.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}	

		refreshPending = false;
	}


	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly. For each row it
	 * matches the cache service's flags to the files on disk and to playback, and re-requests
	 * queued downloads. onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio372685 activity;
		
		@Override
		protected final Object doInBackground(Object[] arrayOfObjects)
		{
			Playlist thisPlaylist = activity.playlist;
			boolean modified = false;

			if (thisPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheDownloadsEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is the empty placeholder,
					// so isSameAs matches no row.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem == null)
						{
							continue;
						}

						String uri = playlistItem.url;
						boolean isCurrentUri = playlistItem.isSameAs(currentItem);

						if (activity.cacheService.has(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);

							if (item.cached)
							{
								// Reset the item if its cached file is gone
								//
								if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName)))
								{
									activity.cacheService.setFlag(uri, false);
									modified = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
								{
									activity.cacheService.setFlag(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								modified = true;
							}

							// Check the download queue status
							//
							CacheItem.CacheState cacheState = item.state;
							if (cacheDownloadsEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
								{
									activity.cacheService.download(playlistItem.url);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									 (!isPlayingThisPlaylist || !isCurrentUri))
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						if (isPlayingThisPlaylist && isCurrentUri)
						{
							if (activity.audioService.isPlaying())
							{
								// Reflect the playing track in the cache service
								//
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								// A current track that is neither playing nor paused is skipped,
								// so no state is written and modified is not set for it.
								if (!activity.audioService.isPaused())
								{
									continue;
								}

								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}

							modified = true;
						}
					}
				}
				else
				{
					// Without an audio service, only the file checks run. Playback states are left
					// untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem == null)
						{
							continue;
						}

						String uri = playlistItem.url;

						if (activity.cacheService.has(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);

							if (item.cached)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
								{
									continue;
								}

								activity.cacheService.setFlag(uri, false);
							}
							else
							{
								if (item.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
								{
									activity.cacheService.setFlag(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}

							modified = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean modified = (Boolean)obj;

			// Runs on the main thread. A cancelled or unchanged pass leaves the list alone.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				// Notify the list adapter that the cached items have changed playback
				// state.
				//
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
