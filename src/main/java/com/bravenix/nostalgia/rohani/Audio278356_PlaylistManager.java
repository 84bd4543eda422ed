/*
 * A background service that loads, expands and saves a playlist, taking one request intent at a
 * time and reporting each outcome as a broadcast. A load reads a file and keeps the playlist only
 * if it is recent enough. An expand rebuilds the shared current playlist from string-array
 * resources and can save the result afterwards. A save writes the current playlist to a private
 * file. Every step writes a status to shared preferences so other components can poll it through
 * the static helpers. A cancel request sets a flag and marks the file or builder in progress as
 * cancelled; the handlers check these after their work.
 */
package com.bravenix.nostalgia.rohani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278356_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the last status, read by readStatus and written by
     * setStatus.
     */
    static final String PREFS_NAME = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager";
    static final String PREF_STATE = "STATUS";

    /**
     * Actions of the outgoing broadcasts; each is sent with the default category added.
     */
    static final String broadcastPlaylistLoaded = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String broadcastPlaylistNotLoaded = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String broadcastPlaylistExpanded = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String broadcastPlaylistSaved = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String broadcastError = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys shared by requests and broadcasts; the filename and status keys appear in
     * both directions.
     */
    static final String extraPlaylistId = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.PLAYLIST_ID";
    static final String extraPlaylistFilesResId = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.FILES_RES_ID";
    static final String extraPlaylistTitlesResId = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.TITLES_RES_ID";
    static final String extraPlaylistDescriptionResId = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String extraPlaylistTrackTypesResId = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String extraFilename = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.FILENAME";
    static final String extraMaxAge = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String extraSaveAfterExpanding = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String extraStatus = "com.bravenix.nostalgia.rohani.PlaylistManager.extra.STATUS";

    /**
     * Request actions that onHandleIntent dispatches on; cancel is acted on earlier, in
     * onStartCommand.
     */
    static final String actionLoadPlaylist = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.action.LOAD";
    static final String actionExpandPlaylist = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.action.EXPAND";
    static final String actionSavePlaylist = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.action.SAVE";
    static final String actionCancel = "com.bravenix.nostalgia.rohani.Audio278356.PlaylistManager.action.CANCEL";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean isCancelled;
    /**
     * Static so the activities and later requests share one playlist; load and expand replace it
     * only on success, and the save request writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /*
      * Returns the most recently loaded or expanded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist file
     *
     * @param filename The file to load the playlist from
     * @param maxAge   The maximum age in milliseconds, or 0 or less for no limit
     * @return the playlist, or null if it is missing, too old or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field rather than a local so that a cancel arriving on the main thread can
        // mark this file as cancelled while it is still loading.
        playlistFile = new Playlist.PlaylistFile();
        Playlist curPlaylist = null;
        if (playlistFile != null) {
            try {
                // Load the playlist
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here; the caller then sets CANCELLED_LOADING.
                if ((!playlistFile.isCancelled()) &&
                        (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)) {
                    // The clock is read before load runs, so a slow read does not make the file
                    // look older. A negative age means the stored timestamp is in the future, and
                    // that file counts as stale whenever a limit is set.
                    long fileAge = (currentTimeMillis - playlistFile.timestamp);
                    // With maxAge of one day (86,400,000 ms), a file 90,000,000 ms old gives STALE
                    // and null, while a file 3,600,000 ms old gives FRESH and a new playlist.
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        // Here the file isn't too old, or maxage is unspecified (0)
                        curPlaylist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        curPlaylist = null;
                    }
                } else {
                    curPlaylist = null;
                    if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status, separate from ERROR_LOADING, and
                // the load handler passes that status on in the not-loaded broadcast.
                curPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                curPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return curPlaylist;
    }

    /**
     * Reads the status stored in the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when nothing has been stored yet. A stored value must be the name of
        // a PlaylistStatus constant, which is what setStatus writes.
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATE)) {
            statusValue = PlaylistStatus.valueOf(prefs.getString(PREF_STATE, PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    /*
      * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Saves the provided playlist
     *
     * @param pl       The playlist to save
     * @param filename The filename to save the playlist in
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING and an error broadcast.
        if ((pl != null) && (filename != null) && (!"".equals(filename))) {
            // Save the pl in a file
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(pl);
            try {
                if (playlistFile != null) {
                    // Mark the file as being saved
                    playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
                    DataOutputStream stream = null;
                    try {
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(stream);
                        playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
                    } catch (IOException ioe) {
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        // The exception is rethrown after the state is marked FAILED so the outer
                        // catch ends the save with ERROR_SAVING.
                        throw ioe;
                    } finally {
                        if (stream != null) {
                            try {
                                // Flush and close run even if write failed. The nested finally
                                // closes the stream even when flush throws. An IOException from
                                // either one also lands in ERROR_SAVING, even when write finished
                                // and the state already reads SAVED.
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    // SAVED and its broadcast come only after the stream is closed without an
                    // exception, so listeners get the filename of a complete file.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastPlaylistSaved);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(extraFilename, filename);
                    sendBroadcast(broadcastIntent);
                }
                // This return is the only way past the error status below, so any path that skips
                // it reports a failed save.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Sets the state in memory and on the disc
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy is used by onDestroy and the error broadcasts. The preference copy is
        // what the static status helpers read from other components.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATE, status.name());
                // commit writes synchronously, so a component that polls readStatus right after a
                // change sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message
     */
    private void sendErrorBroadcast(String filename, String plId) {
        Intent errBroadcastIntent = new Intent();
        errBroadcastIntent.setAction(broadcastError);
        errBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes in the broadcast so receivers can tell a cancel from a failure,
        // for example CANCELLED_LOADING from ERROR_LOADING.
        errBroadcastIntent.putExtra(extraStatus, status.name());
        if (filename != null) {
            errBroadcastIntent.putExtra(extraFilename, filename);
        }
        if (plId != null) {
            errBroadcastIntent.putExtra(extraPlaylistId, plId);
        }
        sendBroadcast(errBroadcastIntent);
    }

    /*
           * Tells whether a playlist is currently being expanded
           */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the stored status, so it reflects the last setStatus call, which may be in this
        // service or an earlier run of it.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /*
       * Tells whether a playlist is currently being loaded or expanded
       */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus capturedStatus = readStatus(wrapper);
        return ((capturedStatus == PlaylistStatus.LOADING) ||
                (capturedStatus == PlaylistStatus.EXPANDING));
    }

    /*
       * Tells whether a playlist is currently being saved or expanded
       */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus capturedStatus = readStatus(wrapper);
        return ((capturedStatus == PlaylistStatus.SAVING) ||
                (capturedStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService needs a name for its worker thread, and this constructor passes it.
     */
    public Audio278356_PlaylistManager() {
        super("Audio278356_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If the service stops while a load is still in progress, the file is marked cancelled. A
        // save is skipped so a write in progress is not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if ((playlistFile.state == Playlist.PlaylistFile.FileState.LOADING) ||
                    (playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // A builder that has not finished is told to cancel, so the expand handler can see that
        // through isCancelled.
        if ((playlistBuilder != null) &&
                ((playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.CREATED) ||
                        (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING))) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoadPlaylist.equals(action)) {
                // LOADING is written before the filename is checked, so pollers see loading work
                // begin even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // If the max age extra is missing it defaults to one day; an explicit value of 0
                // or less removes the age limit in loadPlaylist.
                final long cacheTime = intent.getLongExtra(extraMaxAge, DateUtils.DAY_IN_MILLIS); // Defaults to one day

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist newPlaylist = loadPlaylist(filename, cacheTime);
                    // A cancel can be seen through the service flag, the file or the builder. Any
                    // of them reports a cancelled load instead of the result loadPlaylist
                    // returned.
                    if ((isCancelled) ||
                            ((playlistFile != null) && (playlistFile.isCancelled())) ||
                            ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            // Send out the broadcast
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcastPlaylistLoaded);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so a receiver can call getCurrentPlaylist and get the new one.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(extraFilename, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Send out the broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastPlaylistNotLoaded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This status is NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(extraStatus, status.name());
                            broadcastIntent.putExtra(extraFilename, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename ends the load with ERROR_LOADING and an error
                    // broadcast that has no filename extra if it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (actionExpandPlaylist.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever playlist a load or an earlier expand left in the
                // shared field; with none, the request ends in ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                String currentPlaylistId = null;
                if (playlistToExpand != null) {
                    currentPlaylistId = playlistToExpand.id;
                    // Expand the playlist
                    final int filesResId = intent.getIntExtra(extraPlaylistFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(extraPlaylistTitlesResId, 0);
                    final int descResId = intent.getIntExtra(extraPlaylistDescriptionResId, 0);
                    final int trackTypesResId = intent.getIntExtra(extraPlaylistTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(extraFilename);
                    // An empty filename turns off saving even if it was requested. A null filename
                    // does not, and then savePlaylist ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(extraSaveAfterExpanding, false));

                    // A cancel that came before this point skips the build and reports
                    // CANCELLED_EXPANDING with the id of the playlist that was to be expanded.
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field so a cancel on the main
                                // thread can stop it during build. It keeps the id and name,
                                // copies title, author, description and artwork, and takes the
                                // tracks from the four arrays.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if (playlistBuilder != null) {
                                    final String[] playlistFiles = resources.getStringArray(filesResId);
                                    final String[] playlistTitles = resources.getStringArray(titlesResId);
                                    final String[] playlistDescriptions = resources.getStringArray(descResId);
                                    final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                                    playlistBuilder.title = playlistToExpand.title;
                                    playlistBuilder.author = playlistToExpand.author;
                                    playlistBuilder.description = playlistToExpand.description;
                                    playlistBuilder.artwork = playlistToExpand.artwork;
                                    newPlaylist = playlistBuilder
                                            .addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during build wins over any result. When the flag
                    // cancelled the request earlier, the final branch is skipped so a second error
                    // broadcast is not sent.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        // Refresh the views in the calling context
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastPlaylistExpanded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before its id is
                            // broadcast, and the save below writes that same playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(extraPlaylistId, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!isCancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                }
            } else if (actionSavePlaylist.equals(action)) {
                // SAVING is stored before the null and filename checks in savePlaylist, so pollers
                // see the attempt even when it fails at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
            } else if (actionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /*
* Handles cancel requests as soon as they arrive, before queued intents run.
*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before IntentService
        // queues it. A cancel therefore takes effect while an earlier request is still running on
        // the worker thread.
        if (intent != null) {
            if (actionCancel.equals(intent.getAction())) {
                isCancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The cancel intent is still passed to the superclass, so it is queued like any
                // other request and onHandleIntent ignores it when it comes up.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
