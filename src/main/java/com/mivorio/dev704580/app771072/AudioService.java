/*
 * Takes play, pause, stop, previous and next requests as start intents and drives one MediaPlayer
 * from the main thread. It reports state, track changes, the now-playing text, seek positions and
 * errors through local broadcasts. A play request that names a playlist the service does not hold
 * is parked in the pending fields, and a PendingIntent asks a manager to load that list. The
 * manager hands the list to the static onPlaylistLoaded or onPlaylistExpanded on its own thread;
 * these find the live instance through the weak static reference and post the work to the main
 * thread. Every track start releases the old player and builds a new one, so listener callbacks
 * that do not come from the current player field are ignored. The service binds to
 * AudioCacheService when created so it can play downloaded copies, and it copies its state into
 * the held playlist's playbackState.
 */
package com.mivorio.dev704580.app771072;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the screens' playlists with {@link MediaPlayer}: asset tracks from the playlist's asset
 * folder, other tracks from their URL (or from the download cache when a copy is kept there).
 * At the end of a track it moves on by the playlist's repeat and shuffle rules, and it tells the
 * screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Every action, extra and broadcast name is built on this prefix, so the screens must use
     * exactly these strings. They get the action names through the get...Action methods.
     */
    private static final String PREFIX = "com.mivorio.dev704580.app771072.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * These extras are read from ACTION_PLAY intents. EXTRA_PLAYER_TYPE is also sent back in every
     * STATE_CHANGED broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** A failed track is tried this many more times before playback stops. */
    private static final int MAX_RETRIES = 1;

    /**
     * setState sends these names as strings in extra.STATE, so renaming a constant changes what
     * the screens receive.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Failed attempts at the current play request; the screens reset it before a new request. */
    int retryCount;

    /**
     * onCreate sets this and onDestroy clears it. A weak reference lets the static field point at
     * the service without keeping a destroyed one alive.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * deliver posts list hand-overs here so they touch the fields on the same thread as
     * onStartCommand and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * This is null until the bind completes and again after a disconnect. getCachedPath checks for
     * null, so a track started before then plays from its URL.
     */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This cast only works if the cache service's onBind returns a ServiceBinder whose
            // serviceReference holds that service.
            cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };
    /**
     * A new player is built for each track start and released before the next one. The listener
     * methods compare their argument with this field to ignore an older player.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * This comes from the latest ACTION_PLAY intent, which may be a parked one, and is 0 when the
     * extra is absent.
     */
    private int playerType;
    /**
     * setDataSource sets this to true only for a remote URL with no cached copy.
     */
    private boolean streaming;
    private boolean resumeEnabled = true;
    /**
     * The position in milliseconds where onPrepared seeks. It is set by startTrack, by stop (the
     * stopped position) and by seekTo when no prepared player exists.
     */
    private int resumePosition;

    /** A play request for a list that is not loaded yet: its id, track index and title. */
    private String pendingPlaylistId;
    /**
     * -1 means the same thing here as in play: the current track, or else the first.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
        // The cache tells which tracks have a downloaded copy to play from.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service. Screens reach the service the
        // same way cacheConnection reaches the cache.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The player type is updated even when the request is parked, so it applies to the
            // state broadcasts of the later play.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The request is parked when it names a playlist id and the service holds no list or a
            // list with another id. With no id, or the same id, the held list plays at once.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The list is loaded by its manager, which hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // If there is no PendingIntent, or it was cancelled, the request stays
                        // parked and nothing plays until a list with that id arrives some other
                        // way.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // If the intent has no index, play gets -1 and picks the current or first track.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous and next always start the chosen track at position 0, never at a saved
                // position. If the index left behind has no item, startTrack stops playback.
                playlist.previous();
                startTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                startTrack(playlist.getCurrentIndex(), 0);
            }
        }
        // After the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // The reference is cleared only when it still points here, so a newer instance already
        // registered in its onCreate stays reachable.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker thread when a saved list was loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /**
     * Called by the playlist managers on their worker thread with the list they expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * A list that arrives while no service instance is alive, or a null list, is dropped. Nothing
     * queues it for later.
     */
    private static void deliver(final Playlist arrived) {
        final AudioService service = running.get();
        if ((service == null) || (arrived == null)) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playlistArrived(arrived);
            }
        });
    }

    /**
     * Starts a play request that waited for this list.
     */
    private void playlistArrived(Playlist arrived) {
        // Lists nobody is waiting for, lists with another id and empty lists are ignored, and the
        // parked request keeps waiting.
        if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(arrived.id) || (arrived.size() == 0)) {
            return;
        }
        int index = pendingIndex;
        AudioItem item = arrived.getItem(index);
        // A requested title wins over the index. If pendingIndex is 3 but the title is at position
        // 5, position 5 plays. If no track has that title, the index is kept, and play then
        // resolves an invalid one.
        if ((pendingTitle != null) && ((item == null) || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < arrived.size(); i++) {
                if (pendingTitle.equals(arrived.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // The parked request is cleared before playing, so a second delivery of the same list does
        // not start it again.
        pendingPlaylistId = null;
        setPlaylist(arrived);
        play(index);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list takes the current state, and a list with no current index (-1) is pointed at the
     * loaded track's position. Screens can call this to swap lists without stopping the track.
     */
    void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            playlist.playbackState = state;
            if ((currentItem != null) && (playlist.getCurrentIndex() == -1)) {
                playlist.setCurrentIndex(playlist.indexOf(currentItem));
            }
        }
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing from the network rather than from a file on the device.
     */
    boolean isStreaming() {
        // The streaming flag keeps its value after playback ends, so it counts only while
        // preparing or playing.
        return streaming && (state == PlaybackState.Playing || state == PlaybackState.Preparing);
    }

    boolean hasTrack() {
        // currentItem is kept after a stop so a later play can resume it, but it counts as no
        // track while stopped.
        return (currentItem != null) && (state != PlaybackState.Stopped);
    }

    /**
     * Whether playing a stopped track again may resume where it was stopped.
     */
    void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
        // Turning resume off also forgets the saved position. Turning it back on does not bring
        // that position back.
        if (!enabled) {
            resumePosition = 0;
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void seekTo(int millis) {
        // While playing or paused, the seek happens at once and onSeekComplete broadcasts the new
        // position. While preparing, the stored value changes where onPrepared seeks. While
        // stopped, play uses it only if a resume applies.
        if ((player != null) && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
        } else {
            resumePosition = millis;
        }
    }

    int getDuration() {
        // Both getters return -1 while preparing or stopped, because only a prepared player is
        // asked.
        return ((player != null) && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return ((player != null) && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        // When the title is null or empty, the URL is shown instead.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
    }

    /**
     * This is ignored while no list is held. The getters below then report OFF and SEQUENTIAL.
     */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (-1: the current track, else the first). A paused current track
     * resumes.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index falls back to the list's current index, or to 0. For example, -1 with
        // current index 4 plays 4, and -1 with no valid current index plays 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // A paused player carrying the same item is restarted without being prepared again.
        // isSameAs compares items, not positions, so the same track at another index also resumes.
        if ((state == PlaybackState.Paused) && (player != null) && item.isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // A resume applies only from Stopped, for the same item, with resume on. For example, a
        // track stopped at 42000 ms starts again at 42000. In every other case the track starts at
        // 0.
        boolean resume = resumeEnabled && (state == PlaybackState.Stopped) && item.isSameAs(currentItem);
        startTrack(index, resume ? resumePosition : 0);
    }

    private void startTrack(int index, int startPosition) {
        // An index without an item stops playback entirely instead of keeping the old track.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        // This is worked out before currentItem is replaced. Retries and restarts of the same item
        // therefore do not send TRACK_CHANGED.
        boolean changed = !item.isSameAs(currentItem);
        currentItem = item;
        // onPrepared applies this value once the new player is ready.
        resumePosition = startPosition;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // If the data source cannot be set, for example because an asset is missing, playback
        // stops at once with no retry. The error carries the exception message, or the URL when
        // there is none.
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : item.url);
            return;
        }
        // Preparing is set only after the source was accepted. The state and now-playing
        // broadcasts go out before prepareAsync, so screens show the new track before it sounds.
        setState(PlaybackState.Preparing);
        if (changed) {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        // This returns at once; onPrepared or onError follows later on this thread.
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        // The flag is reset for every track, so assets and cached copies count as local.
        streaming = false;
        if (item.isAsset()) {
            // With folder "music" and url "a.mp3" this opens "music/a.mp3". A null or empty folder
            // uses the url alone.
            String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.url : item.url;
            AssetFileDescriptor file = getAssets().openFd(path);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // The descriptor is closed whether setDataSource succeeded or threw.
                file.close();
            }
            return;
        }
        // A cached copy is preferred over the URL. A URL that is not remote counts as local, so
        // streaming stays false.
        String cached = getCachedPath(item.url);
        if (cached != null) {
            player.setDataSource(cached);
        } else {
            streaming = item.isRemote();
            player.setDataSource(item.url);
        }
    }

    /**
     * The downloaded copy of a track kept by the cache, or null.
     */
    private String getCachedPath(String url) {
        // The cache must list the URL and the file must still exist. A copy deleted from disk
        // makes the track play from its URL.
        if ((cache != null) && cache.has(url)) {
            String path = cache.getPath(url);
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pause works only while playing. A pause during Preparing is ignored, and the track still
        // starts when onPrepared runs.
        if ((player != null) && (state == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is saved only from a player that is playing or paused. Stopping during
        // Preparing keeps the start position startTrack stored.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // hasTrack is false after the stop, so this always sends the no_track text.
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
    }

    private void releasePlayer() {
        // Because the field is set to null, calling this twice does nothing the second time. The
        // listener checks also rely on the null.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player that was replaced or released may still call back, and such calls are ignored.
        if (mp != player) {
            return;
        }
        // The seek comes before start, so a resumed track does not play its first moments. The
        // seek also causes a POSITION_CHANGED broadcast.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Playlist.next decides the next track by its repeat and shuffle modes. A null result
        // means nothing follows.
        AudioItem next = (playlist != null) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : null;
        if (next != null) {
            // The following track starts at 0, and retryCount is not reset.
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            // The list has ended: the next play starts from the beginning of the last track.
            releasePlayer();
            resumePosition = 0;
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true for a stale player keeps MediaPlayer from also calling onCompletion for
        // it.
        if (mp != player) {
            return true;
        }
        AudioItem item = currentItem;
        // A retry restarts the current index from position 0, dropping any resume position.
        if ((retryCount < MAX_RETRIES) && (playlist != null)) {
            retryCount++;
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            // When no track is loaded, the message gets an empty title.
            broadcastError(getString(R.string.error_playing_track, (item != null) ? item.title : ""));
        }
        // Returning true means the error is handled, so onCompletion does not follow and skip to
        // the next track.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // This runs for seeks made by seekTo and for the resume seek in onPrepared.
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        // Every call broadcasts, even when the state does not change, and copies the state into
        // the held list.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An IntentFilter matches only if it lists every category of the intent. Receivers must
        // therefore include CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
