package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its play modes and current track. Built by a PlaylistExpander,
 * kept in a file by a PlaylistLoader.
 */
public class Playlist {

    /**
     * OFF stops after the last track, ONE_TRACK replays a finished track, ALL_TRACKS wraps around
     * in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the list comes from: AUTOMATIC = built from the screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL) or the current track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The storage key of the list; lists with the same id are the same list. */
    public String playlistId;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String homepage;
    public String format;
    public String metadata;
    /** Sub-folder of assets/ that holds the asset tracks; null for the assets root. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, so rows can show the current track as playing, paused or stopped. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public long created;
    public long modified;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: each track index once; null until shuffle() runs. */
    private int[] order;

    /**
     * Package-private; lists come from PlaylistExpander.build or PlaylistLoader.read.
     */
    Playlist() {
    }

    /**
     * Called by the screens before {@link #isEqualTo}. This model keeps no shared store, so there
     * is nothing to set up.
     */
    public static void prepare() {
    }

    /**
     * True when the arrays hold a track that is not a live stream. A list of live streams only is
     * built in place with withResources; any other goes through the playlist manager's EXPAND.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        // Counts by the files array, so types must be at least as long or this throws
        // ArrayIndexOutOfBoundsException.
        int count = res.getStringArray(filesArrayRes).length;
        for (int i = 0; i < count; i++) {
            if (!typeOf(types[i]).isLive()) {
                return true;
            }
        }
        return false;
    }

    /** The StreamType a track-type string ("asset", "file", "url", "stream") names. */
    private static StreamType typeOf(String type) {
        // Locale.US keeps upper-casing the same on every device, e.g. "file" still becomes FILE
        // under a Turkish locale. An unknown name throws IllegalArgumentException.
        return StreamType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not checked against the list; -1 clears the current track. A shuffled order is kept, so the
     * new track keeps its place in it.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when index is the current track; the screens act on a row only then. */
    public boolean selectIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    /** The first index of a track that is the same item, -1 when none is. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index of a track at url, -1 when none is. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is the same list (same id), perhaps in another version. */
    public boolean matches(Playlist other) {
        // Two lists with null ids also match, as TextUtils.equals treats two nulls as equal.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** True when other holds the same tracks in the same play order. */
    public boolean sameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < size(); pos++) {
            // Walks play order, so a shuffled list equals another only with the same order.
            // trackAt uses the order as stored and never builds one.
            if (!AudioItem.isSameTrack(getItem(trackAt(pos)), other.getItem(other.trackAt(pos)))) {
                return false;
            }
        }
        return true;
    }

    /** True when o is the same list with the same tracks and the same current track. */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // currentIndex is compared as a number, so the same track at another index counts as
        // different.
        return matches(other) && currentIndex == other.currentIndex && sameTracks(other);
    }

    /**
     * Builds a new random play order that holds every track once, the current track first, so
     * that from it each track plays once before the list ends.
     */
    public void shuffle() {
        // An empty list gives an empty order.
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        // Without a valid current track the order stays fully random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the element; remove(int) would take a position
            // instead. Example: 4 tracks, current 2, shuffled [3,2,0,1] becomes [2,3,0,1].
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int pos = 0; pos < order.length; pos++) {
            order[pos] = indices.get(pos);
        }
    }

    /**
     * Moves to the next track in play order. At the end of the list ALL_TRACKS starts again; else
     * a finished track leaves no current track (-1) and a MANUAL advance stays on the last one.
     * Under ONE_TRACK a finished track plays again, while a MANUAL advance moves on.
     */
    public void advance(AdvanceReason reason) {
        // An empty list has nothing to move to. A finished track under ONE_TRACK stays current so
        // it plays again. With no current track, the list moves on to the first.
        if (tracks.isEmpty()
                || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
            return;
        }
        // Positions, not indices: under shuffle, order maps a position back to a track. With no
        // current track positionOf gives -1, so pos 0 starts the play order.
        int pos = positionOf(currentIndex) + 1;
        // Example: from the last of 5 positions, pos becomes 5.
        if (pos >= tracks.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                pos = 0;
            } else {
                if (reason == AdvanceReason.COMPLETED) {
                    // Reached on COMPLETED only under OFF, as ONE_TRACK with a current track
                    // returned above. Clearing the index ends playback.
                    currentIndex = -1;
                }
                return;
            }
        }
        currentIndex = trackAt(pos);
    }

    /** Moves to the previous track in play order; from the first, ALL_TRACKS goes to the last. */
    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        // With no current track pos is -2, which falls to the clamp below.
        int pos = positionOf(currentIndex) - 1;
        if (pos < 0) {
            // Without ALL_TRACKS the first track in play order becomes, or stays, current.
            pos = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
        currentIndex = trackAt(pos);
    }

    /** The track index at a position of the play order. */
    private int trackAt(int pos) {
        // Under SHUFFLE before any shuffle(), the play order is plain index order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order[pos] : pos;
    }

    /** The play-order position of a track index, -1 for none; builds the order when shuffled. */
    private int positionOf(int index) {
        // -1 lets callers step to position 0, or below it to wrap.
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (order == null) {
            // Built lazily; the current track becomes position 0.
            shuffle();
        }
        int pos = 0;
        // order holds each index of the list it was built from once; after tracks change,
        // shuffle() must run again so this search finds index.
        while (order[pos] != index) {
            pos++;
        }
        return pos;
    }

    /**
     * Builds a Playlist: its id, modes and details, and tracks from the four string arrays of a
     * screen (files, titles, descriptions, track types, index-aligned). expand runs on the
     * playlist manager's worker thread and cancel comes from the main thread.
     */
    public static class PlaylistExpander {

        /** Becomes the playlist's id. */
        public String storageKey;
        /** The screen that owns the list. */
        public String className;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String homepage;
        public String format;
        public String metadata;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long created;
        public long modified;
        /** Tracks already in the list; expand adds to them. */
        public List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Volatile so the main thread sees what the worker set, and the worker sees a cancel.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** Starts an empty list for a screen, which then sets storageKey and the modes. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.storageKey = playlistId;
            this.title = title;
        }

        /** Adds the tracks of the four string-array resources. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            // Runs expand on the caller's thread.
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds one track per file; stops early once cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // Builds into a copy and swaps it in at the end, so tracks never holds a half-built
            // list. A cancelled run keeps the tracks added so far.
            List<AudioItem> list = new ArrayList<AudioItem>(tracks);
            // titles, descriptions and types must be at least as long as files.
            for (int i = 0; i < files.length && !cancelled; i++) {
                list.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            }
            tracks = list;
            modified = System.currentTimeMillis();
            // created is set on the first expand only, modified on every one.
            if (created == 0) {
                created = modified;
            }
            // Set after a cancel too, so isRunning turns false either way.
            finished = true;
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.playlistId = storageKey;
            p.title = title;
            p.description = description;
            p.author = author;
            p.artwork = artwork;
            p.homepage = homepage;
            p.format = format;
            p.metadata = metadata;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.created = created;
            p.modified = modified;
            // The list is copied, so later expands on this builder do not change a built playlist;
            // the AudioItems themselves are shared.
            p.tracks = new ArrayList<AudioItem>(tracks);
            return p;
        }

        /** True while expand has not started. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Makes a running expand stop after the current track; safe from any thread. */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files dir. load and save run on the
     * playlist manager's worker thread; state may be set to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, FAILED, CANCELLED }

        /**
         * Volatile: the main thread may set CANCELLED while load or save runs on the worker.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The file's last-modified time (ms) after load or save. */
        public long lastModified;

        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file into memory and keeps its time; read() then parses it. Throws
         * FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                // Read after openFileInput succeeded, so a missing file has already thrown.
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    // A cancel stops reading between chunks, but the partial text is still stored;
                    // check isCancelled before read().
                    while (state != LoaderState.CANCELLED && (count = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                text = bytes.toString("UTF-8");
                finish(LoaderState.IDLE);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                // Rethrown so the caller can tell FileNotFoundException, meaning no file, from
                // other failures.
                throw e;
            }
        }

        /** The playlist of the loaded file; an IOException when the file is not a playlist. */
        public Playlist read(Context context) throws IOException {
            try {
                // Missing text fields stay null and missing modes take their defaults. Only
                // "tracks" is required: getJSONArray throws without it.
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                p.playlistId = string(json, "playlistId");
                p.title = string(json, "title");
                p.description = string(json, "description");
                p.author = string(json, "author");
                p.artwork = string(json, "artwork");
                p.homepage = string(json, "homepage");
                p.format = string(json, "format");
                p.metadata = string(json, "metadata");
                p.folder = string(json, "folder");
                p.source = constant(PlaylistSource.class, json, "source", null);
                p.shuffleMode = constant(ShuffleMode.class, json, "shuffleMode", ShuffleMode.SEQUENTIAL);
                p.repeatMode = constant(RepeatMode.class, json, "repeatMode", RepeatMode.OFF);
                p.created = json.optLong("created");
                p.modified = json.optLong("modified");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(t, "url"), string(t, "title"), string(t, "description"),
                            constant(StreamType.class, t, "type", null));
                    item.artist = string(t, "artist");
                    item.album = string(t, "album");
                    item.year = string(t, "year");
                    p.tracks.add(item);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // put with a null value leaves the key out, which is why read treats a missing
                    // key as null.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.streamType)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("homepage", playlist.homepage).put("format", playlist.format)
                        .put("metadata", playlist.metadata).put("folder", playlist.folder)
                        .put("source", playlist.source).put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode).put("created", playlist.created)
                        .put("modified", playlist.modified).put("tracks", tracks);
                // MODE_PRIVATE replaces an earlier file rather than appending; a failure during
                // write can leave a partial file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Taken after close, so it matches the file as written.
                lastModified = context.getFileStreamPath(filename).lastModified();
                finish(LoaderState.IDLE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** Ends load or save in s, unless it was cancelled meanwhile. */
        private void finish(LoaderState s) {
            // A cancel set during the run wins over the end state, so callers still see CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // Null for a missing key.
            return json.has(key) ? json.getString(key) : null;
        }

        private static <E extends Enum<E>> E constant(Class<E> type, JSONObject json, String key, E absent)
                throws JSONException {
            return json.has(key) ? Enum.valueOf(type, json.getString(key)) : absent;
        }
    }
}
