/*
 * Holds a playlist's settings and a read-only track list, plus two helpers that produce Playlist
 * objects. PlaylistLoader turns a JSON file in app-private storage into a Playlist and back. It
 * records the file's save time and a state that other threads can poll, and it checks its volatile
 * cancelReason between chunks while reading and once before writing. PlaylistExpander assembles a
 * Playlist from parallel arrays of track fields. It checks a cancel flag before each track and
 * returns null if cancelled.
 */
package com.calvatra.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its settings and its tracks. The tracks' paths are relative to basePath.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String type = "";
    public boolean shuffle;
    public String basePath = "";
    public boolean repeat;
    public final List<AudioItem> tracks;

    public Playlist(String id, String name) {
        this(id, name, new ArrayList<AudioItem>());
    }

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        // Wrapped with Collections.unmodifiableList, so tracks cannot be added or removed through
        // this field; the list itself is not copied.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads and writes one playlist file in app-private storage, stamped with the time it was
     * saved. Setting cancelReason stops a load or save under way.
     */
    public static class PlaylistLoader {

        public enum CancelReason {
            NONE,
            CANCELLED
        }

        private enum State {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED
        }

        /**
         * Volatile, so a cancel set from another thread is seen by the read loop in load and by
         * the check in save.
         */
        public volatile CancelReason cancelReason = CancelReason.NONE;

        /**
         * When the file that was loaded or saved last was written, in milliseconds.
         */
        public long timestamp;

        /**
         * Volatile, so isLoading, isSaving and hasFailed can be polled from another thread; DONE
         * is also the state after a cancelled load.
         */
        private volatile State state = State.IDLE;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A cancel leaves the
         * playlist unread.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (FileInputStream in = context.openFileInput(filename)) {
                    final byte[] buffer = new byte[4096];
                    int count;
                    // The cancel is polled before each read of up to 4096 bytes; read returns -1
                    // at the end of the file, which ends the loop.
                    while (!isCancelled() && (count = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, count);
                    }
                }
                // After a cancel, the bytes read so far are dropped and playlist and timestamp
                // keep their old values, yet state still ends as DONE.
                if (!isCancelled()) {
                    // The file is decoded as UTF-8, matching how save encodes it. The timestamp
                    // key is required, so a file without it fails as "Not a playlist file".
                    final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // Malformed or incomplete JSON is reported as an IOException, so callers handle a
                // single exception type.
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the current time. A cancel before writing leaves
         * the file as it was and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                final long now = System.currentTimeMillis();
                // The bytes are built before the cancel check and before the file is opened, so a
                // cancel here leaves the old file untouched. Once opening begins, the cancel is no
                // longer consulted.
                final byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                // MODE_PRIVATE replaces any existing content of the file rather than appending to
                // it.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                // The stamp written into the file and the one kept here are the same value, so a
                // later load of this file gives the same timestamp.
                timestamp = now;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("path", item.path)
                        .put("type", item.type));
            }
            // Every key written here is read back by fromJson under the same name.
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("type", playlist.type)
                    .put("shuffle", playlist.shuffle)
                    .put("basePath", playlist.basePath)
                    .put("repeat", playlist.repeat)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Every key is read with a getter that throws JSONException when the key is missing or
            // has the wrong type, and load turns that into an IOException.
            final JSONArray array = json.getJSONArray("tracks");
            final List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject track = array.getJSONObject(i);
                tracks.add(new AudioItem(track.getString("title"), track.getString("description"),
                        track.getString("path"), track.getString("type")));
            }
            final Playlist playlist = new Playlist(json.getString("id"), json.getString("name"), tracks);
            playlist.type = json.getString("type");
            playlist.shuffle = json.getBoolean("shuffle");
            playlist.basePath = json.getString("basePath");
            playlist.repeat = json.getBoolean("repeat");
            return playlist;
        }
    }

    /**
     * Builds a playlist with the given settings and one track per entry of the track arrays.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        public String type = "";
        public boolean shuffle;
        public String basePath = "";
        public boolean repeat;

        /**
         * Empty by default, so calling build before addTracks gives a playlist with no tracks.
         */
        private String[] paths = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel: entry i of each describes one track. paths sets the count,
         * so the other three arrays must be at least as long as paths. The arrays are stored as
         * given, not copied, and the call marks the expander started and returns it for chaining.
         */
        public PlaylistExpander addTracks(String[] paths, String[] titles, String[] descriptions, String[] types) {
            this.paths = paths;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            started = true;
            return this;
        }

        /**
         * Returns the playlist, or null when cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < paths.length; i++) {
                    // Checked before each track, so a cancel from another thread stops the loop at
                    // the next track.
                    if (cancelled) {
                        return null;
                    }
                    tracks.add(new AudioItem(titles[i], descriptions[i], paths[i], types[i]));
                }
                final Playlist playlist = new Playlist(id, name, tracks);
                playlist.type = type;
                playlist.shuffle = shuffle;
                playlist.basePath = basePath;
                playlist.repeat = repeat;
                // A cancel that arrives after the last track still discards the result. cancelled
                // is never cleared, so every later build also returns null.
                return cancelled ? null : playlist;
            } finally {
                // Both flags drop on every exit, including the null returns, so isStarted is true
                // only from addTracks until build finishes.
                running = false;
                started = false;
            }
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
