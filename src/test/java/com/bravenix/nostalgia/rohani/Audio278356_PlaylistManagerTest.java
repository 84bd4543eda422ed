/*
 * Drives Audio278356_PlaylistManager under Robolectric by calling onHandleIntent directly, one
 * intent at a time, with the static current playlist reset before each test. Each test then checks
 * the broadcasts in the order sent, shortened by sent() to the last action segment plus the status
 * extra, and the status the manager stored in its preferences. Together the tests cover a save and
 * load round trip, missing and stale files, expansion from resource arrays, cancellation and the
 * status queries.
 */
package com.bravenix.nostalgia.rohani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio278356_PlaylistManagerTest {

    private Application application;
    private Audio278356_PlaylistManager manager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Audio278356_PlaylistManager.class).create().get();
        // The current playlist is static, so it must be cleared or one test's playlist would leak
        // into the next.
        Audio278356_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds one track whose four fields are all different, so a round trip that swapped two
     * fields would fail the comparison.
     */
    private static Playlist built() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("278356", "Rohani");
        builder.title = "Title";
        builder.author = "Author";
        builder.description = "Description";
        builder.artwork = "art.png";
        return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"About A"},
                new String[] {"audio"}).build();
    }

    private static Intent action(String name, String filename) {
        // The action is the given name, such as SAVE or LOAD, appended to the manager's action
        // prefix.
        Intent intent = new Intent("com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.action." + name);
        intent.putExtra(Audio278356_PlaylistManager.extraFilename, filename);
        return intent;
    }

    private List<String> sent() {
        List<String> answers = new ArrayList<String>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            String action = intent.getAction();
            // Keeps only the text after the last dot, so a PLAYLIST_SAVED broadcast without a
            // status extra becomes "PLAYLIST_SAVED null".
            answers.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra(Audio278356_PlaylistManager.extraStatus));
        }
        return answers;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> fields = new ArrayList<String>();
        for (Playlist.Track track : playlist.tracks) {
            fields.addAll(Arrays.asList(track.file, track.title, track.description, track.trackType));
        }
        return fields;
    }

    @Test
    public void saveThenLoad() {
        Audio278356_PlaylistManager.setCurrentPlaylist(built());
        manager.onHandleIntent(action("SAVE", "list.dat"));
        assertEquals(PlaylistStatus.SAVED, Audio278356_PlaylistManager.readStatus(application));

        // Clearing the current playlist proves that LOAD rebuilds it from the file rather than
        // keeping the saved object.
        Audio278356_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(action("LOAD", "list.dat"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), sent());
        assertEquals(PlaylistStatus.FRESH, Audio278356_PlaylistManager.readStatus(application));
        Playlist loaded = Audio278356_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("278356", "Rohani", "Title", "Author", "Description", "art.png"),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.author, loaded.description, loaded.artwork));
        assertEquals(Arrays.asList("a.mp3", "A", "About A", "audio"), tracks(loaded));
    }

    @Test
    public void loadMissingOrStale() throws Exception {
        manager.onHandleIntent(action("LOAD", "missing.dat"));
        Audio278356_PlaylistManager.setCurrentPlaylist(built());
        manager.onHandleIntent(action("SAVE", "old.dat"));
        // The file is at least 20 ms old when it is loaded with a maximum age of 10 ms, so the
        // load must report STALE; the earlier load of a missing file gave NOT_FOUND.
        Thread.sleep(20);
        Intent load = action("LOAD", "old.dat");
        load.putExtra(Audio278356_PlaylistManager.extraMaxAge, 10L);
        manager.onHandleIntent(load);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED STALE"), sent());
    }

    @Test
    public void expandThenSave() {
        Audio278356_PlaylistManager.setCurrentPlaylist(built());
        Intent expand = action("EXPAND", "expanded.dat");
        expand.putExtra(Audio278356_PlaylistManager.extraPlaylistFilesResId, R.array.audio278356_files);
        expand.putExtra(Audio278356_PlaylistManager.extraPlaylistTitlesResId, R.array.audio278356_titles);
        expand.putExtra(Audio278356_PlaylistManager.extraPlaylistDescriptionResId, R.array.audio278356_descriptions);
        expand.putExtra(Audio278356_PlaylistManager.extraPlaylistTrackTypesResId, R.array.audio278356_track_types);
        expand.putExtra(Audio278356_PlaylistManager.extraSaveAfterExpanding, true);
        manager.onHandleIntent(expand);
        // With save-after-expanding set, a single intent gives both the EXPANDED and the SAVED
        // broadcast.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), sent());
        Playlist expanded = Audio278356_PlaylistManager.getCurrentPlaylist();
        assertEquals("Title", expanded.title);
        String[] files = application.getResources().getStringArray(R.array.audio278356_files);
        String[] types = application.getResources().getStringArray(R.array.audio278356_track_types);
        // Two tracks are expected, the second taken from index 1 of the files and track-type
        // arrays, and the title is kept from the built playlist.
        assertEquals(2, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(types[1], expanded.tracks.get(1).trackType);

        // With no current playlist the same expand intent fails, and its broadcast is the third,
        // after the two from the first run.
        Audio278356_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(expand);
        assertEquals("ERROR ERROR_EXPANDING", sent().get(2));
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() {
        // CANCEL goes through onStartCommand, not onHandleIntent, yet it affects the intents
        // handled after it: both the later load and the expand end cancelled, and the stored
        // status is the last of these.
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(action("LOAD", "missing.dat"));
        Audio278356_PlaylistManager.setCurrentPlaylist(built());
        manager.onHandleIntent(action("EXPAND", "expanded.dat"));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio278356_PlaylistManager.readStatus(application));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        String answers = "";
        for (String status : stored) {
            application.getSharedPreferences(Audio278356_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(Audio278356_PlaylistManager.PREF_STATE, status).commit();
            // Each stored name is read back by all three queries. LOADING counts only as loading,
            // EXPANDING matches all three, SAVING counts only as saving and FRESH matches none,
            // which gives L--, LSE, -S- and ---.
            answers += Audio278356_PlaylistManager.isLoadingOrExpanding(application) ? "L" : "-";
            answers += Audio278356_PlaylistManager.isSavingOrExpanding(application) ? "S" : "-";
            answers += Audio278356_PlaylistManager.isExpanding(application) ? "E " : "- ";
        }
        assertEquals("L-- LSE -S- --- ", answers);
    }
}
