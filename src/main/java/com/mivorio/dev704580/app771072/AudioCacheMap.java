/*
 * Tracks, per audio URI, whether a downloaded copy exists, where it lies, its progress and its
 * CacheState. They are held in a LinkedHashMap whose access order drives eviction. Lookups count
 * as use, setters create missing entries, and any entry that pushes the count past maxCount makes
 * trim evict the least recently used, deleting its file. File names inside the cache directory are
 * stored relative to it and resolved again on each read, so setCacheDirectory should run before
 * paths are used. writeTo and readFrom save the map as JSON and load it again.
 */
package com.mivorio.dev704580.app771072;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache's index: a CacheItem per URI, at most maxCount of them, the least recently used
 * pushed out first (its cached file is deleted and reported through deleteCallback). Every state
 * change is reported to statusListener. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * keep it in a JSON file. The methods are synchronized because the saver writes a map out on its
 * own thread.
 */
class AudioCacheMap {
    /**
     * With maxCount 0, trim evicts every entry as soon as it is added, so EMPTY never holds one;
     * setters on it change only a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        /**
         * fileName is the evicted entry's file, as an absolute path.
         */
        void onDeleteResult(String key, String fileName, boolean deleted);
    }

    private static final String CACHE_FOLDER = "audio_cache";
    private static final int MAX_NAME_LENGTH = 100;

    /**
     * Set once per process by setCacheDirectory.
     */
    private static volatile String cacheDirectory;

    volatile PlaylistLoader.CacheStatusListener statusListener;
    /**
     * readFrom passes null, so a loaded map deletes the files of evicted entries without telling
     * anyone until a callback is assigned.
     */
    volatile DeleteCallback deleteCallback;

    private final int maxCount;
    /**
     * In access order: the eldest entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxCount, DeleteCallback deleteCallback) {
        // A negative maxCount counts as 0, which makes the map evict every entry.
        this.maxCount = Math.max(0, maxCount);
        this.deleteCallback = deleteCallback;
    }

    /**
     * Picks the folder for cached audio: "audio_cache" in the app's external files directory, or
     * in its internal one when external storage is not available. Called by every service that
     * uses maps; the first call decides, so the folder stays the same for the whole process.
     */
    static void setCacheDirectory(Context context) {
        if (cacheDirectory == null) {
            File base = context.getExternalFilesDir(null);
            if (base == null) {
                base = context.getFilesDir();
            }
            cacheDirectory = new File(base, CACHE_FOLDER).getAbsolutePath();
        }
    }

    /**
     * Before setCacheDirectory has run, a folder in java.io.tmpdir (the app's cache directory
     * on Android).
     */
    String getCacheDirectory() {
        String directory = cacheDirectory;
        if (directory != null) {
            return directory;
        }
        // Not stored, so once setCacheDirectory runs, the same relative names resolve to the new
        // folder instead.
        return new File(System.getProperty("java.io.tmpdir", "."), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * The live entry, or CacheItem.empty() for an unknown URI.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean isTracked(String uri) {
        // containsKey is not a use in an access-ordered LinkedHashMap, so this leaves the eviction
        // order alone, unlike has or getItem.
        return uri != null && items.containsKey(uri);
    }

    /**
     * The entry is flagged as having a downloaded copy. Whether that file still exists is for the
     * caller to check (getPath), so that a flag whose file has gone can still be cleared.
     */
    synchronized boolean has(String uri) {
        CacheItem item = find(uri);
        return item != null && item.cached;
    }

    /**
     * Adds the entry when missing, like every setter here.
     */
    synchronized void setFlag(String uri, boolean cached) {
        if (uri == null) {
            return;
        }
        CacheItem item = find(uri);
        // Computed before add, so a new entry always counts as a change. Example: setFlag(u, true)
        // on an unknown u reports u's state, READY, once.
        boolean changed = (item == null || item.cached != cached);
        if (item == null) {
            item = add(uri);
        }
        item.cached = cached;
        if (changed) {
            notifyStatus(uri, item.state);
        }
    }

    synchronized void setProgress(String uri, int percent) {
        if (uri == null) {
            return;
        }
        CacheItem item = findOrAdd(uri);
        // percent is stored as given, with no range check, and a progress change alone tells no
        // listener.
        item.progress = percent;
    }

    /**
     * statusListener is told when the state differs from before (a new entry was NONE).
     */
    synchronized void setState(String uri, CacheItem.CacheState state) {
        if (uri == null || state == null) {
            return;
        }
        CacheItem item = find(uri);
        // Example: setState(u, DOWNLOADING) for an unknown u adds u as READY, overwrites that and
        // reports DOWNLOADING once; a second identical call reports nothing.
        boolean changed = (item == null || item.state != state);
        if (item == null) {
            item = add(uri);
        }
        item.state = state;
        if (changed) {
            notifyStatus(uri, state);
        }
    }

    synchronized void setProgressState(String uri, int percent, CacheItem.CacheState state) {
        // Both calls take this lock again, which Java allows. For an unknown uri, setProgress adds
        // the entry and reports READY, then setState reports the new state, so the listener hears
        // two changes.
        setProgress(uri, percent);
        setState(uri, state);
    }

    synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Absolute path of the entry's file, or "" when it has none.
     */
    synchronized String getPath(String uri) {
        File file = fileOf(find(uri));
        return (file != null) ? file.getAbsolutePath() : "";
    }

    /**
     * A path inside the cache directory is kept relative to it, any other path as given.
     */
    synchronized void setPath(String uri, String path) {
        if (uri == null) {
            return;
        }
        CacheItem item = findOrAdd(uri);
        // The separator is appended so that a sibling folder is not taken for the cache directory.
        // Example: with /d/audio_cache, /d/audio_cache/song.mp3 is stored as song.mp3, while
        // /d/audio_cache2/song.mp3 stays absolute.
        String directory = getCacheDirectory() + File.separator;
        if (path == null) {
            item.fileName = "";
        } else if (path.startsWith(directory)) {
            item.fileName = path.substring(directory.length());
        } else {
            item.fileName = path;
        }
    }

    /**
     * A new absolute path in the cache directory for uri's file, named after the URL's last
     * segment (keeping its extension) and made unique with "-1", "-2"... against the files there
     * and the names other entries hold. Nothing is stored: pass the result to setPath.
     */
    synchronized String createPath(String uri) {
        String name = safeFileName(uri);
        int dot = name.lastIndexOf('.');
        // Example: a.b.mp3 splits into stem a.b and extension .mp3; a name without a dot keeps an
        // empty extension.
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        Set<String> taken = new HashSet<>();
        for (CacheItem item : items.values()) {
            if (item.fileName != null) {
                // Names are compared in lower case, so Song.mp3 held by another entry also blocks
                // song.mp3. Names stored as absolute paths never equal a bare candidate.
                taken.add(item.fileName.toLowerCase(Locale.US));
            }
        }
        File directory = new File(getCacheDirectory());
        String candidate = name;
        // Example: with song.mp3 and song-1.mp3 taken, the loop tries song-1.mp3, then settles on
        // song-2.mp3.
        for (int n = 1; taken.contains(candidate.toLowerCase(Locale.US)) || new File(directory, candidate).exists(); n++) {
            candidate = stem + "-" + n + extension;
        }
        return new File(directory, candidate).getAbsolutePath();
    }

    /**
     * File name of the entry's file, or "" when it has none.
     */
    synchronized String getName(String uri) {
        File file = fileOf(find(uri));
        return (file != null) ? file.getName() : "";
    }

    /**
     * Copies in the entries of other that this map lacks, as the most recently used ones;
     * entries this map already has stay as they are. No listener is told.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied under other's lock first, so that the two locks are never held together.
        List<String> keys = new ArrayList<>();
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                // Copies rather than the shared CacheItem objects, so later changes in one map do
                // not show in the other.
                copies.add(copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                if (!items.containsKey(keys.get(i))) {
                    items.put(keys.get(i), copies.get(i));
                }
            }
            // The copies sit last, as most recently used, so this map's own oldest entries are
            // evicted first, with files deleted and reported as in any eviction. Example: with
            // maxCount 3, this map holding A, B and other holding C, D gives A, B, C, D, and A
            // goes unless it is queued or downloading.
            trim();
        }
    }

    /**
     * Writes the map as JSON, least recently used entry first, through a temporary file that then
     * replaces file, so that a reader never sees half a file.
     */
    void writeTo(File file) throws IOException {
        String text;
        try {
            // Built under this map's lock; the disk work below runs without it, so setters are not
            // blocked while the file is written.
            text = toJson();
        } catch (JSONException e) {
            throw new IOException("Unable to write the audio cache: " + e.getMessage());
        }
        // The temporary file sits in the target's folder, so renameTo stays within one file
        // system. The prefix is always longer than the three characters createTempFile requires.
        File temp = File.createTempFile(file.getName() + ".new", null, file.getAbsoluteFile().getParentFile());
        boolean written = false;
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                Writer writer = new OutputStreamWriter(out, "UTF-8");
                writer.write(text);
                writer.flush();
                // sync forces the bytes to the storage device before the rename, so the file that
                // replaces the old one holds complete data.
                out.getFD().sync();
            } finally {
                out.close();
            }
            written = temp.renameTo(file);
            if (!written) {
                throw new IOException("Unable to replace " + file);
            }
        } finally {
            // Any failure before a successful rename, thrown or not, removes the temporary file
            // and leaves the old file as it was.
            if (!written) {
                temp.delete();
            }
        }
    }

    /**
     * Reads a map written by writeTo. What was under way when it was saved (queued, downloading,
     * playing, streaming, paused) is over now, so such entries come back DOWNLOADED when cached,
     * else READY. A missing file throws FileNotFoundException, a malformed one IOException.
     */
    static AudioCacheMap readFrom(File file, int maxCount) throws IOException {
        String text = readText(file);
        AudioCacheMap map = new AudioCacheMap(maxCount, null);
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // Missing fields default to cached false, fileName "", progress 0, and an empty
                // state name that stateAfterRestart turns into READY. A missing key throws
                // JSONException, reported as IOException.
                item.cached = object.optBoolean("cached");
                item.fileName = object.optString("fileName");
                item.progress = object.optInt("progress");
                item.state = stateAfterRestart(object.optString("state"), item.cached);
                // Entries go in by file order, and writeTo writes the least recently used first,
                // so the order of use survives a save and load. A key that appears twice keeps its
                // last values and moves to the end.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException("Malformed audio cache file " + file.getName() + ": " + e.getMessage());
        }
        synchronized (map) {
            // trim needs the map's lock. stateAfterRestart leaves no entry QUEUED or DOWNLOADING,
            // so eviction here follows age strictly. Example: with maxCount 2 and entries A, B, C,
            // A is dropped and its cached file is deleted.
            map.trim();
        }
        return map;
    }

    private synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("cached", item.cached);
            object.put("fileName", item.fileName);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    private static String readText(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }

    private static CacheItem.CacheState stateAfterRestart(String name, boolean cached) {
        CacheItem.CacheState state;
        try {
            state = CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            state = CacheItem.CacheState.READY;
        }
        switch (state) {
            case QUEUED:
            case DOWNLOADING:
            case PLAYING:
            case STREAMING:
            case PAUSED:
                // Example: an entry saved as DOWNLOADING with cached true comes back DOWNLOADED,
                // and one saved as PLAYING with cached false comes back READY.
                return cached ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
            default:
                return state;
        }
    }

    /**
     * Also marks the entry as most recently used.
     */
    private CacheItem find(String uri) {
        return (uri != null) ? items.get(uri) : null;
    }

    /**
     * A new entry is READY, which statusListener is told.
     */
    private CacheItem findOrAdd(String uri) {
        CacheItem item = find(uri);
        if (item == null) {
            item = add(uri);
            notifyStatus(uri, item.state);
        }
        return item;
    }

    /**
     * The caller holds the lock. The new entry is placed last, so trim normally evicts an older
     * one. But with maxCount 2 and both existing entries QUEUED or DOWNLOADING, the READY newcomer
     * is the first candidate, and the caller keeps a detached item.
     */
    private CacheItem add(String uri) {
        CacheItem item = new CacheItem();
        item.state = CacheItem.CacheState.READY;
        items.put(uri, item);
        trim();
        return item;
    }

    /**
     * Pushes out least recently used entries until at most maxCount remain, passing over queued
     * and downloading ones while others can go. An evicted entry's file in the cache directory is
     * deleted and reported to deleteCallback; statusListener is told the entry is NONE now.
     */
    private void trim() {
        while (items.size() > maxCount) {
            String victim = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem.CacheState state = entry.getValue().state;
                if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
                    victim = entry.getKey();
                    break;
                }
            }
            if (victim == null) {
                // Every entry is queued or downloading, so the least recently used one goes
                // anyway.
                victim = items.keySet().iterator().next();
            }
            CacheItem item = items.remove(victim);
            // Only files inside the cache directory (kept as relative names) belong to the cache.
            File file = fileOf(item);
            // A missing file or an absolute name gets no deleteCallback call; the entry is still
            // removed and reported as NONE.
            if (file != null && !new File(item.fileName).isAbsolute() && file.exists()) {
                boolean deleted = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(victim, file.getAbsolutePath(), deleted);
                }
            }
            notifyStatus(victim, CacheItem.CacheState.NONE);
        }
    }

    private File fileOf(CacheItem item) {
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return null;
        }
        File file = new File(item.fileName);
        return file.isAbsolute() ? file : new File(getCacheDirectory(), item.fileName);
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call cannot cause a call on null.
        PlaylistLoader.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * The URL's last path segment with characters that file systems refuse replaced by '_',
     * without leading dots and cut to MAX_NAME_LENGTH (keeping the extension); "audio" when the
     * URL has no usable segment.
     */
    private static String safeFileName(String uri) {
        String segment = (uri != null) ? Uri.parse(uri).getLastPathSegment() : null;
        // The pattern replaces backslash, slash, colon, asterisk, question mark, double quote,
        // angle brackets, pipe and control characters. getLastPathSegment returns the decoded
        // segment, so a URL ending live%3Aset.mp3 yields live_set.mp3.
        String name = (segment != null) ? segment.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_") : "";
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name.length() > MAX_NAME_LENGTH) {
            int dot = name.lastIndexOf('.');
            // An extension is kept only when it has at most ten characters with its dot. Example:
            // a 120-character name ending .mp3 becomes its first 96 characters plus .mp3, 100 in
            // all.
            String extension = (dot > 0 && name.length() - dot <= 10) ? name.substring(dot) : "";
            name = name.substring(0, MAX_NAME_LENGTH - extension.length()) + extension;
        }
        // Only the emptiness test trims, so a name with surrounding spaces keeps them. A URL with
        // no path, or a segment of only dots or spaces, gives "audio".
        return (name.trim().length() > 0) ? name : "audio";
    }
}
