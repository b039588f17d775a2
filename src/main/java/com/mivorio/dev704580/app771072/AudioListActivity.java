/*
 * Builds a track-list screen whose data and behaviour come from abstract hooks that each subclass
 * supplies. onCreate restores track-info state, registers for the playlist manager's broadcasts
 * and either asks the manager for the list or builds it from the resource arrays. The screen binds
 * to AudioService only between onStart and onStop; play() hands the service the list and then a
 * play request. A track-info request passes through three stages: the progress dialog, the lookup
 * that onPrepareDialog starts, and the info dialog that onStreamInfo or the subclass's helpers
 * open. All dialogs are managed dialogs (showDialog, removeDialog, onCreateDialog,
 * onPrepareDialog), so they are rebuilt after recreation from the fields saved in
 * onSaveInstanceState.
 */
package com.mivorio.dev704580.app771072;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the screens that list their tracks, play the one tapped and show a track's info
 * through helper classes of their own: a stream-info listener, a track-info listener, a no-info
 * fallback and an error toast. A list that names a playlist to expand is loaded or expanded by the
 * screen's playlist manager. A tapped live stream plays once its stream info has arrived, and the
 * song it is playing becomes the toolbar's subtitle.
 */
abstract class AudioListActivity extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * The dialog ids that onCreateDialog and onPrepareDialog switch on; any other id is left to
     * the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The context menu group id. Each item's id holds the list position, which
     * onContextItemSelected reads back.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * The manager reads extras named by this prefix plus a suffix, for example prefix +
     * "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.mivorio.dev704580.app771072.PlaylistManager.extra.";

    /**
     * Null until setPlaylist runs; the tap and menu handlers check it before use.
     */
    Playlist playlist;
    /**
     * The track whose info is being looked up. It is saved with the instance state, so a progress
     * dialog restored after recreation restarts the lookup in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and resetTrackInfo clears it.
     */
    MetadataTask<?> trackInfoTask;
    /**
     * Inflated in onCreateDialog; while it is null, showTrackInfoFields only records the texts.
     */
    View trackInfoView;
    /**
     * The info dialog's scroll offset. It is saved and restored across recreation, and
     * prepareTrackInfoDialog sets it back to 0 for freshly fetched info.
     */
    int trackInfoScrollY;
    /** What the info dialog shows: title, artist, album, year, stream status, description. */
    private String[] trackInfoTexts;
    /** The info dialog comes back after recreation with the texts it showed before. */
    private boolean trackInfoRestored;
    /**
     * Created with the activity on the main thread, so runnables posted here run there once the
     * current call has returned.
     */
    final Handler handler = new Handler();

    /** A tapped live stream that plays once its stream info has arrived. */
    private AudioItem pendingPlayItem;
    private RecyclerView playlistView;
    private AudioService audioService;
    /**
     * Keeps onStart from binding twice and onStop from unbinding when nothing is bound.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;

    /** The screen's title, row layout and the four track arrays: files, titles, descriptions, types. */
    abstract int getTitleRes();

    abstract int getRowLayoutRes();

    /**
     * Index 0 holds the files, 1 the titles, 2 the descriptions and 3 the track types; onCreate
     * and managerReceiver rely on this order.
     */
    abstract int[] getTrackArrays();

    /** The asset folder of the screen's tracks. */
    abstract String getFolder();

    /** The screen's playlist manager: class, load request, prefix, list file and shared list. */
    abstract Class<?> getManagerClass();

    abstract Intent createLoadIntent();

    /**
     * Manager actions are built as this prefix plus "broadcast.PLAYLIST_LOADED" or
     * "action.EXPAND", so the prefix must end with a separator.
     */
    abstract String getManagerPrefix();

    abstract String getPlaylistFileName();

    /**
     * The list the manager fills, which managerReceiver shows once a loaded or expanded broadcast
     * arrives.
     */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's four track-info helpers. */
    abstract StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    abstract Runnable createNoInfoRunnable(AudioItem item);

    abstract Runnable createErrorRunnable();

    /** True when the stream is one whose status page gave no info before. */
    abstract boolean isKnownBadStream(String url);

    /** Puts a stream's info into the screen's track-info fields. */
    abstract void setStreamInfo(AudioItem item, StreamInfo info);

    /** The info dialog was closed. */
    abstract void onTrackInfoClosed();

    /** The screen's flag that its helpers set while the info dialog shows a track's info. */
    abstract boolean isShowingTrackInfo();

    abstract void setShowingTrackInfo(boolean showing);

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleRes());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no list; setPlaylist supplies one later.
        playlistView.setAdapter(new PlaylistAdapter(this, this, this, null, getRowLayoutRes()));
        if (savedInstanceState != null) {
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTexts = savedInstanceState.getStringArray("TrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            // Texts were saved only while the info dialog was showing. The flag tells
            // onPrepareDialog to show them again instead of recomputing them.
            trackInfoRestored = (trackInfoTexts != null);
            setShowingTrackInfo(trackInfoRestored);
        }
        int[] arrays = getTrackArrays();
        IntentFilter filter = new IntentFilter();
        // All three replies are registered before the load request starts, so none can be missed.
        // The receiver stays registered until onDestroy, so replies that arrive while the screen
        // is stopped are still applied.
        for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(getManagerPrefix() + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
        // A list judged expandable goes through the manager service; otherwise it is built at once
        // from the four arrays.
        if (Playlist.isExpandable(this, arrays[3], arrays[0])) {
            startService(createLoadIntent());
        } else {
            setPlaylist(newBuilder().addTracks(this, arrays[0], arrays[1], arrays[2], arrays[3]).build());
        }
    }

    private Playlist.PlaylistBuilder newBuilder() {
        // Lists are named by the concrete subclass's name and titled with the screen's title.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(getClass().getName(), getString(getTitleRes()));
        builder.folder = getFolder();
        return builder;
    }

    private void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
    }

    /**
     * A saved list is shown as it is; without one the manager builds the list from the screen's
     * arrays, expanding its playlist entries, and saves it.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the NOT_LOADED action ends this way; LOADED and EXPANDED both take the else
            // branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                int[] arrays = getTrackArrays();
                // An empty list carrying the screen's name and title becomes the shared list
                // before the manager is asked to expand the arrays into it and save the result.
                setManagerPlaylist(newBuilder().build());
                Intent expand = new Intent(getManagerPrefix() + "action.EXPAND", null, AudioListActivity.this, getManagerClass());
                expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", arrays[0]);
                expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", arrays[1]);
                expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
                expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
                expand.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFileName());
                expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if (getManagerPlaylist() != null) {
                setPlaylist(getManagerPlaylist());
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts only
            // until onStop.
            bindService(new Intent("com.mivorio.dev704580.app771072.audio.action.START", null, this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        if (serviceBound) {
            unbindService(serviceConnection);
            // Cleared here because onServiceDisconnected is not called on an unbind the client
            // asks for.
            serviceBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(managerReceiver);
        if (trackInfoTask != null) {
            // Cancelling stops a lookup that would otherwise report to a destroyed screen.
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        if (isShowingTrackInfo() && (trackInfoView != null)) {
            // The scroll offset is read from the live view at save time, because the field is not
            // updated while the user scrolls.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putStringArray("TrackInfo", trackInfoTexts);
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference gives the service object; audioService keeps that
            // value after a disconnect, and only the flag changes.
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onItemClick(int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // Playback of a live stream waits for its stream info. pendingPlayItem tells onStreamInfo
        // to play this track rather than open the info dialog, and storing the task lets the
        // cancel paths reach it.
        if (item.type.isLiveStream()) {
            pendingPlayItem = item;
            StreamInfoTask task = new StreamInfoTask(createStreamInfoListener(item));
            trackInfoTask = task;
            task.execute(item.url);
        } else {
            play(item);
        }
    }

    private void play(AudioItem item) {
        int position = playlist.indexOf(item);
        // The index is set even without a service connection, though nothing plays in that case.
        playlist.setCurrentIndex(position);
        if (audioService != null) {
            // The service gets the list before the play request, so the index in the intent refers
            // to the list it now holds.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeEnabled(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            play.putExtra("com.mivorio.dev704580.app771072.extra.TRACK_INDEX", position);
            startService(play);
        }
    }

    /**
     * A stream's info has arrived: a tapped stream plays with its song as the subtitle, and a
     * track-info request shows the info dialog.
     */
    void onStreamInfo(AudioItem item, StreamInfo info) {
        // Clearing the pending item first keeps a recreated progress dialog from starting the same
        // lookup again.
        resetTrackInfo();
        // Identity comparison: only the exact object that was tapped plays, and any other result
        // goes to the info dialog.
        if (item == pendingPlayItem) {
            pendingPlayItem = null;
            ActionBar actionBar = getSupportActionBar();
            if ((actionBar != null) && (info != null)) {
                actionBar.setSubtitle(info.getSongTitle());
            }
            play(item);
        } else {
            // Removed rather than dismissed, so the next request builds a new progress dialog, and
            // onPrepareDialog starts a lookup for the new item.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            setStreamInfo(item, info);
            updateTrackInfoViews();
            // The scroll offset is reset before showDialog, so freshly fetched info opens at the
            // top when onPrepareDialog fills the views again.
            prepareTrackInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The position is stored as the item id so that onContextItemSelected can find the
            // track again.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        // The group check leaves items from other menus to the superclass.
        if ((menuItem.getGroupId() == CONTEXT_MENU_TRACK_INFO) && (item != null)) {
            pendingTrackInfoItem = item;
            // The lookup starts in onPrepareDialog, not here, so it also restarts when the dialog
            // is restored after recreation.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    @Override
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Inflated without a parent and kept in a field, so showTrackInfoFields can fill it
            // after a lookup has finished.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the OK button and cancelling the dialog end in
                            // onTrackInfoClosed.
                            onTrackInfoClosed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onTrackInfoClosed();
                        }
                    })
                    .create();
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        // Cancelling the progress dialog stops the lookup, clears the pending
                        // state and removes the dialog, so the next request starts afresh.
                        trackInfoTask.cancel(true);
                    }
                    resetTrackInfo();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoRestored) {
                // A one-shot flag: only the first showing after recreation uses the saved texts,
                // and later showings recompute them.
                trackInfoRestored = false;
                showTrackInfoFields(trackInfoTexts[0], trackInfoTexts[1], trackInfoTexts[2], trackInfoTexts[3], trackInfoTexts[4], trackInfoTexts[5]);
            } else {
                updateTrackInfoViews();
            }
        } else if ((id == DIALOG_GETTING_TRACK_INFO) && (pendingTrackInfoItem != null)) {
            // If no item is pending, for example after a reset, the progress dialog shows without
            // starting a lookup.
            startTrackInfo(pendingTrackInfoItem);
        }
    }

    /**
     * Looks the track's info up: a live stream's status page (unless it gave nothing before), an
     * asset's tags, or a remote file's tags.
     */
    private void startTrackInfo(AudioItem item) {
        if (item.type.isLiveStream()) {
            if (isKnownBadStream(item.url)) {
                // No request is made for a known bad stream; the no-info runnable is posted so
                // that it runs after onPrepareDialog has returned.
                handler.post(createNoInfoRunnable(item));
            } else {
                StreamInfoTask task = new StreamInfoTask(createStreamInfoListener(item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        } else if (item.isAsset()) {
            try {
                // With folder "music" and url "a.mp3" the path is "music/a.mp3"; with a null or
                // empty folder it is just "a.mp3".
                String path = ((playlist.folder != null) && !playlist.folder.isEmpty()) ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor file = getAssets().openFd(path);
                AssetMetadataTask task = new AssetMetadataTask(createTrackInfoListener(item));
                trackInfoTask = task;
                task.execute(file);
            } catch (IOException e) {
                // The pending item is cleared so that a recreated progress dialog does not retry,
                // and the error is reported after the current call returns.
                resetTrackInfo();
                handler.post(createErrorRunnable());
            }
        } else {
            // Every track that is neither a live stream nor an asset goes to ArtworkTask by its
            // URL.
            ArtworkTask task = new ArtworkTask(createTrackInfoListener(item));
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * The stream's title, followed by the song it plays when its info names one.
     */
    String describeTitle(AudioItem item, StreamInfo info) {
        // For title "Radio" and song "Song" this gives "Radio - Song"; an empty song title gives
        // just "Radio".
        return ((info != null) && (info.getSongTitle().length() > 0)) ? item.title + " - " + info.getSongTitle() : item.title;
    }

    /**
     * The status lines of a stream's info, or "" without info.
     */
    String describeStream(StreamInfo info) {
        if (info == null) {
            return "";
        }
        String newline = System.getProperty("line.separator");
        // A nonzero status counts as online. The five lines are joined by the platform line
        // separator, with none after the last.
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + getString(R.string.metadata_bitrate, info.bitrate);
    }

    /**
     * Shows the info dialog's title, and each other field with its heading only when it has a
     * value: artist, album, year, stream status, description.
     */
    void showTrackInfoFields(String title, String artist, String album, String year, String stream, String description) {
        // The texts are recorded before the view check, so onSaveInstanceState can save them even
        // before the dialog's view exists.
        trackInfoTexts = new String[] { title, artist, album, year, stream, description };
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(((title != null) && !title.isEmpty()) ? title : getString(R.string.track_has_no_title));
        showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showField(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showField(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, stream);
        showField(R.id.description_heading, R.id.description_line, R.id.description_text, description);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Scrolling is posted so that it runs after the new texts have been laid out and the
        // content is tall enough for the saved offset.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showField(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, the rule and the text together.
        int visibility = ((value != null) && !value.isEmpty()) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when it is hidden, so no earlier track's value stays in the view.
        text.setText(value);
        text.setVisibility(visibility);
    }
}
