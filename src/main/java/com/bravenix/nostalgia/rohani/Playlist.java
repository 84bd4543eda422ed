/*
 * Holds a playlist's fields and tracks, along with two helpers that fill one. PlaylistBuilder
 * fills a private Playlist from parallel track arrays and copies its own fields over in build.
 * PlaylistFile writes a Playlist as a binary record and reads it back into a new one, which the
 * public constructor then copies. Both helpers keep a volatile state so that another thread can
 * cancel them, and their loops check it between tracks.
 */
package com.bravenix.nostalgia.rohani;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistBuilder makes one, and PlaylistFile saves and loads it.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public final List<Track> tracks = new ArrayList<Track>();

    public static class Track {
        public String file;
        public String title;
        public String description;
        public String trackType;
    }

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes the playlist that a file has loaded
     */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a PlaylistFile whose load has set its playlist; a file made with the no-argument
        // constructor and never loaded has none. The new list holds the same Track objects as the
        // file's playlist.
        this(file.playlist.id, file.playlist.name);
        title = file.playlist.title;
        author = file.playlist.author;
        description = file.playlist.description;
        artwork = file.playlist.artwork;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in a private file: its timestamp, its fields and its tracks
     */
    public static class PlaylistFile {
        public enum FileState { CREATED, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written on one thread is seen by the load loop running on
         * another.
         */
        public volatile FileState state = FileState.CREATED;
        /**
         * Set by write to the save time and by load to the time read from the file.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * The layout is the timestamp, the six playlist strings, the track count, then four
         * strings per track, and load reads in exactly this order. A playlist must have been given
         * to the constructor.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            for (String value : new String[] {playlist.id, playlist.name, playlist.title, playlist.author,
                    playlist.description, playlist.artwork}) {
                writeString(out, value);
            }
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        /**
         * Reads the file back, stopping early when another thread cancels the load
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // openFileInput runs before the try, so a missing file throws FileNotFoundException
            // with the state left at LOADING rather than FAILED.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read becomes the id
                // and the second the name, matching write.
                playlist = new Playlist(readString(in), readString(in));
                playlist.title = readString(in);
                playlist.author = readString(in);
                playlist.description = readString(in);
                playlist.artwork = readString(in);
                int count = in.readInt();
                // A cancel stops the loop between tracks, leaving the playlist with only the
                // tracks read so far.
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    Track track = new Track();
                    track.file = readString(in);
                    track.title = readString(in);
                    track.description = readString(in);
                    track.trackType = readString(in);
                    playlist.tracks.add(track);
                }
            } catch (IOException ioe) {
                state = FileState.FAILED;
                throw ioe;
            } finally {
                in.close();
            }
            // A cancelled load keeps the state CANCELLED instead of becoming LOADED.
            if (!isCancelled()) {
                state = FileState.LOADED;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // Each string is a boolean presence flag followed, when present, by writeUTF's
            // length-prefixed modified UTF-8, so null survives the round trip. writeUTF throws
            // UTFDataFormatException above 65535 encoded bytes.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist; a cancelled builder builds nothing
     */
    public static class PlaylistBuilder {
        public enum BuilderState { CREATED, BUILDING, BUILT, CANCELLED }

        public volatile BuilderState state = BuilderState.CREATED;
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final Playlist playlist;

        public PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Each array must be at least as long as files or the indexing throws. A cancel during the
         * loop stops it with only some tracks added.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuilderState.BUILDING;
            for (int i = 0; (i < files.length) && (!isCancelled()); i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.trackType = trackTypes[i];
                playlist.tracks.add(track);
            }
            return this;
        }

        /**
         * Returns the same Playlist on every call and copies the four fields as they are at that
         * moment, so they must be set before build.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            state = BuilderState.BUILT;
            return playlist;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
