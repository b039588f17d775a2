/*
 * Keeps tracks in an order with a cursor, the current index, which previous, next and shuffle move
 * and which is -1 when nothing is current. PlaylistBuilder gathers tracks from resource arrays,
 * expanding remote M3U lists through HttpDownloader, and copies them into a new Playlist in build.
 * PlaylistLoader turns a Playlist into JSON in the app's files directory and back. Both helpers
 * expose volatile status flags, so another thread can poll their progress and set a cancel flag
 * that their loops check between steps. Identity is the id string; matches also requires the same
 * tracks in the same order.
 */
package com.mivorio.dev704580.app771072;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, its shuffle and repeat modes, and the folder its
 * asset tracks live in. Built by {@link PlaylistBuilder} and stored by {@link PlaylistLoader}.
 */
class Playlist {
    /**
     * Identity for isSamePlaylist and matches; a null id makes the playlist match nothing.
     */
    String id;
    String title;
    String description;
    String category;
    String author;
    String image;
    /** Asset folder of the tracks: the asset path of a track is folder + "/" + url. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept here so the adapter can draw the current row's state icon.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex stores any value, and getCurrentItem then gives
     * null for one out of range.
     */
    private int currentIndex = -1;

    enum LoadMode { AUTOMATIC }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: a user's previous/next; AUTOMATIC: the end of a track, which follows the repeat mode. */
    enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * True when an entry of the track-types array is a playlist that must be expanded.
     */
    static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            // A missing files entry passes null, so the type comes from the types entry alone.
            if (AudioItem.TrackType.parse(types[i], (i < files.length) ? files[i] : null) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screens' and the service's lists are changed on the main thread only, so they are
     * compared there.
     */
    static void verifyState() {
        // Called off the main thread, this throws at once instead of comparing lists that may be
        // changing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread only");
        }
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, not even the same object compared with
        // itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Same list identity and the same tracks in the same order.
     */
    boolean matches(Object other) {
        return (other instanceof Playlist) && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
    }

    boolean hasSameOrder(Playlist other) {
        // A size mismatch returns before any track is compared.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current track is found again with List.indexOf, which compares by equals.
            currentIndex = items.indexOf(current);
        }
    }

    AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // Example with 4 tracks: index 0 or -1 moves to 3, index 2 moves to 1; the start always
        // wraps, whatever the repeat mode.
        currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
        return getCurrentItem();
    }

    /**
     * Moves to the next track. At the end of a track (AUTOMATIC) ONE_TRACK stays on the track and
     * the list ends after its last track unless ALL_TRACKS is set; a MANUAL next wraps around.
     * Returns the new current track, or null when the list has ended.
     */
    AudioItem next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return null;
        }
        // ONE_TRACK repeats only at a track's natural end and only when a track is current; a
        // manual next still moves on.
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // Example with 3 tracks at index 2: AUTOMATIC with OFF returns null and keeps index 2,
        // while AUTOMATIC with ALL_TRACKS or MANUAL goes to 0; from -1 the first track is next.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return null;
            }
            next = 0;
        }
        currentIndex = next;
        return getCurrentItem();
    }

    /**
     * Returns the first matching position, so with duplicate tracks the later copies are never
     * found.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing and gives -1.
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel string arrays (files, titles, descriptions,
     * types). An entry of type "playlist" is the URL of an M3U playlist whose entries are added in
     * its place; fetching it is network work, so such lists are built on a worker thread.
     */
    static class PlaylistBuilder {
        String id;
        String title;
        String description;
        String category;
        String author;
        String image;
        String folder;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects tracks in array order, with expanded playlist entries in place, until build
         * copies them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a flag set on one thread, such as cancel, is seen by another thread polling
         * or building.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        PlaylistBuilder(Context ctx) {
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // Cancellation is checked before each entry, so entries already added stay but the
            // rest are skipped.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                // Shorter arrays are padded: a missing title or description becomes an empty
                // string, and a missing type lets parse decide from the file.
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.parse((i < types.length) ? types[i] : null, files[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        expand(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed expansion is only recorded; the other entries are still added,
                        // and build later returns null because of it.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        /**
         * Reads an M3U playlist: "#EXTINF:length,title" names the entry that follows it; a length
         * of -1 marks a live stream.
         */
        private void expand(String url, String description) throws IOException {
            // Connect timeout 30 s, read timeout 60 s; no Accept header or extra headers are sent.
            HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 30000, 60000);
            try {
                // Any status outside 200 to 299 fails this entry.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                // A cancel stops reading at the next line; entries added before it remain.
                while (((line = reader.readLine()) != null) && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                        // Example: #EXTINF:-1,Radio One gives the title Radio One and live true,
                        // since the text between the colon and the comma starts with -1;
                        // #EXTINF:215,Song gives live false.
                        live = line.substring(8, (comma >= 0) ? comma : line.length()).trim().startsWith("-1");
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // Relative entries are resolved against the playlist's URL, so a bare file
                        // name points into the playlist's own folder.
                        String entryUrl = new URL(new URL(url), line).toString();
                        // Without a preceding #EXTINF title, the raw line becomes the title.
                        items.add(new AudioItem(entryUrl, (entryTitle != null) ? entryTitle : line, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.parse(null, entryUrl)));
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Returns null when the build was cancelled or a playlist entry could not be expanded.
         */
        Playlist build() {
            // Marked started even when addTracks never ran, and finished on every exit, so
            // isRunning reads false afterwards.
            started = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.image = image;
                playlist.folder = folder;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The builder's list is copied, so tracks added to the builder later stay out of
                // this playlist.
                playlist.items.addAll(items);
                // The new playlist starts with no current track, and shuffling keeps it that way.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                finished = true;
            }
        }

        boolean isPending() {
            // A cancelled builder that never started is neither pending nor running.
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished;
        }

        boolean isFinished() {
            return finished;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files directory.
     */
    static class PlaylistLoader {
        enum Command { NONE, CANCELLED }

        /** Written by the managers to cancel a running load. */
        volatile Command state = Command.NONE;
        /** Time (ms) the loaded file was saved. */
        long timestamp;

        /**
         * save serialises this playlist; load fills loaded instead.
         */
        private final Playlist playlist;
        /**
         * Null until load has read and parsed a file; a cancel during reading leaves it null.
         */
        private Playlist loaded;
        /**
         * Volatile because other threads poll these flags while load or save runs on a worker.
         */
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean finished;
        private volatile boolean failed;

        PlaylistLoader() {
            this.playlist = null;
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file does not exist, and an IOException when it
         * cannot be read as a playlist.
         */
        void load(Context ctx, String fileName) throws IOException {
            loading = true;
            try {
                StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException from here; such I/O errors pass
                // through without setting failed, though finished is still set.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ctx.getFileStreamPath(fileName)), "UTF-8"));
                try {
                    char[] buffer = new char[4096];
                    int n;
                    // Cancellation is checked after every read of up to 4096 characters.
                    while (((n = reader.read(buffer)) != -1) && !isCancelled()) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                if (isCancelled()) {
                    return;
                }
                loaded = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                failed = true;
                // Malformed JSON, a missing timestamp or tracks field, or a track without url or
                // type all end here as an IOException with the JSON error as its cause.
                throw new IOException(fileName + " is not a playlist", e);
            } finally {
                loading = false;
                finished = true;
            }
        }

        void save(Context ctx, String fileName) throws IOException {
            saving = true;
            try {
                // The same instant is written into the file and, only after the write closes
                // without error, into timestamp.
                long now = System.currentTimeMillis();
                String json = toJson(playlist, now).toString();
                Writer writer = new OutputStreamWriter(new FileOutputStream(ctx.getFileStreamPath(fileName)), "UTF-8");
                try {
                    writer.write(json);
                } finally {
                    writer.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                saving = false;
                finished = true;
            }
        }

        Playlist getPlaylist(Context ctx) {
            return loaded;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isCancelled() {
            return state == Command.CANCELLED;
        }

        boolean isPending() {
            // True only before the first load or save begins; once either ends, finished keeps
            // this false.
            return !loading && !saving && !finished;
        }

        boolean isRunning() {
            return loading || saving;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isFinished() {
            return finished;
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject o = new JSONObject();
            // JSONObject.put with a null value leaves the key out, and fromJson's optString reads
            // an absent key back as null.
            o.put("timestamp", savedAt);
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("category", p.category);
            o.put("author", p.author);
            o.put("image", p.image);
            o.put("folder", p.folder);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("url", item.url);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("type", item.type.name());
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private Playlist fromJson(JSONObject o) throws JSONException {
            timestamp = o.getLong("timestamp");
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.category = o.optString("category", null);
            p.author = o.optString("author", null);
            p.image = o.optString("image", null);
            p.folder = o.optString("folder", null);
            // An unknown mode name makes valueOf throw IllegalArgumentException rather than
            // JSONException.
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = o.getJSONArray("tracks");
            // A cancel during this loop returns a playlist holding only the tracks read so far.
            for (int i = 0; (i < tracks.length()) && !isCancelled(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null), t.optString("description", null),
                        AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            // An index outside the tracks actually read, for instance 5 when only 3 tracks loaded,
            // falls back to -1.
            p.currentIndex = p.isValidIndex(o.optInt("currentIndex", -1)) ? o.optInt("currentIndex", -1) : -1;
            return p;
        }
    }
}
