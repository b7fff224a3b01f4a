package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class that manages the saving and loading of {@link Playlist} files.
 *
 * @see android.app.IntentService
 * @see android.content.Intent
 */
public class PlaylistManager extends IntentService {

    /**
     * Helper event handling class for sending broadcast events.
     *
     * @see android.support.v4.content.LocalBroadcastManager
     *
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Action prefix for the Playlist Manager Intent
     */
    private static final String ACTION_PREFIX = "com.sampledev.myapp.Audioplayer_1591356581_7a274977d8.PlaylistManager.";

    /**
     * Name of the action codes for the Playlist Manager Intent
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the Playlist Manager Intent data extras
     */
    private static final String EXTRA_PREFIX = "com.sampledev.myapp.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Name of the Playlist Manager broadcast actions
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Playlist shared with the rest of the application.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here clears it, so once set, every later load or expand handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus. It is read by onDestroy on the main thread and
     * sent as EXTRA_STATUS by the broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each request on the worker thread and read from the main thread to request
     * cancellation. Both fields keep their last value between requests.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Verify playlist was last expanding in the past and thus incomplete.
     *
     * @param context The current context instance
     * @return True if expanding was in progress. False otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so this is still true after the process died mid-expansion.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Verify playlist was last loading or expanding in the past and thus incomplete.
     *
     * @param context The current context instance
     * @return True if loading or expanding was in progress. False otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Verify playlist is currently saving or was in the past and thus incomplete.
     *
     * @param context The current context instance
     * @return True if saving or expanding was in progress. False otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Read last stored playlist status
     *
     * @param context The current context instance
     * @return The last stored playlist status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // Returned unchanged when no status has ever been stored.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in storeStatus, or the status is read from a
        // different file.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.sampledev.myapp.Audioplayer_1591356581_7a274977d8.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // storeStatus only ever writes name().
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Stores the new playlist status
     *
     * @param key                The key label for the stored status object in shared preferences
     * @param newPlaylistStatus  The new playlist status being stored
     */
    private void storeStatus(final String key, final PlaylistStatus newPlaylistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.sampledev.myapp.Audioplayer_1591356581_7a274977d8.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, newPlaylistStatus.name());
                // commit() writes synchronously, so the status is on disk before the next step
                // runs, even if the process is killed right after.
                editor.commit();
            }
        }
    }

    /**
     * Set the local and last stored playlist status to the new value.
     *
     * @param newPlaylistStatus The new playlist status.
     */
    private void setStatus(final PlaylistStatus newPlaylistStatus) {
        // Broadcasts read this field, so setStatus must run before broadcastError or
        // broadcastPlaylistNotLoaded.
        status = newPlaylistStatus;

        // Update the last status upon changes
        storeStatus("STATUS", newPlaylistStatus);
    }

    /**
     * Retrieve the static shared playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the static shared playlist
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Static method for creating a playlist loading intent
     *
     * @param context  The context for which the intent will be created
     * @param filename The name of the file to load the playlist from
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent applies a one-day default (86400000 ms).
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1591356581_7a274977d8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /**
         * Obtain the local broadcast manager used to communicate with the main activity
         */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working.
     */
    @Override
    public void onDestroy() {
        /**
         * We don't want to cancel a save operation before it completes
         */
        if (status != PlaylistStatus.SAVING) {
            // Cancellation of the store is requested through cancelReason rather than through a
            // method call.
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        // The expander is cancelled even during a save, but the save itself is left alone.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Requests are handled one at a time, in arrival order, on the worker thread.
            if (ACTION_LOAD.equals(action)) {
                handleLoad(
                        intent.getStringExtra(EXTRA_FILENAME),
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS)
                );
            } else if (ACTION_EXPAND.equals(action)) {
                handleExpand(
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
                        intent.getStringExtra(EXTRA_FILENAME),
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist moves this status straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Attempt to load previously saved playlist file.
     *
     * @param filename The filename of the playlist to load.
     * @param maxAgeMillis The maximum age the saved file can be.
     */
    private void handleLoad(final String filename, final long maxAgeMillis) {
        setStatus(PlaylistStatus.LOADING);

        // Only null and empty names are rejected. The error broadcast then carries status
        // ERROR_LOADING.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);

            /**
             * Propagate the error message back to the calling activity
             */
            broadcastError(filename, null);

            return;
        }

        /*
         * If an error is encountered, loadPlaylist() will handle saving the error status, so we
         * don't need to change the status here.  If no error is encountered, loadPlaylist() will also handle
         * setting the status to FRESH.
         */
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // The expander checked here may be left over from an earlier expand request in this
        // instance.
        if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            /**
             * Propagate the error message back to the calling activity
             */
            broadcastError(filename, null);
        } else {
            /*
             * If the file was loaded, send a Broadcast back to the calling activity to process it
             */
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                /*
                 * The playlist wasn't loaded.  Send a Broadcast back to the calling activity.
                 */
                broadcastPlaylistNotLoaded(filename);
            }
        }
    }

    /**
     * Attempt to load previously saved playlist file, provided its age is less than the desired maximum age.
     *
     * @param filename         The filename of the playlist to load.
     * @param maxAgeMillis     The maximum age of the saved file being attempted.
     *
     * @return An instance of the playlist that was loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before loading, so the time spent reading is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();

                /**
                 * Attempt to load a previously generated playlist
                 */
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return null;
                }

                /*
                 * The loaded file's timestamp is used to verify it hasn't expired
                 */
                final long fileAge = now - playlistStore.timestamp;

                /*
                 * If the age of the file exceeds the time requested for max age, discard the file
                 */
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = playlistStore.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before the broadcast. currentPlaylist is only replaced
                // later, in broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Expand a loaded playlist
     */
    private void handleExpand(
            final int filesId,
            final int titlesId,
            final int descriptionsId,
            final int trackTypesId,
            final String filename,
            final boolean saveAfterExpanding
    )
    {
        setStatus(PlaylistStatus.EXPANDING);

        // Local copy, so replacing currentPlaylist later in broadcastPlaylistExpanded does not
        // change what this method works on.
        final Playlist originalPlaylist = currentPlaylist;

        if (originalPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            /**
             * Propagate the error message back to the calling activity
             */
            broadcastError(null, null);

            return;
        }

        Playlist playlist = null;
        final String originalPlaylistId = originalPlaylist.id;

        /*
         * In case we need to save the changes
         */
        String saveFilename = filename;
        // A null filename makes this true. savePlaylist then reports ERROR_SAVING.
        boolean shouldSave = !"".equals(saveFilename) && saveAfterExpanding;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            /**
             * Propagate the error message back to the calling activity
             */
            broadcastError(null, originalPlaylist.id);

            return;
        } else {
            if (originalPlaylist != null) {

                final Resources resources = getResources();

                if (resources != null) {
                    // Each expand request replaces the previous expander.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                    if (expander != null) {
                        // All four arrays are looked up by resource id. An invalid id throws here,
                        // and nothing in this method catches it.
                        final String[] filenames = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);

                        // The expanded playlist keeps the original playlist's settings.
                        expander.type = originalPlaylist.type;
                        expander.shuffle = originalPlaylist.shuffle;
                        expander.basePath = originalPlaylist.basePath;
                        expander.repeat = originalPlaylist.repeat;

                        /*
                         * Passing in string arrays for all the fields
                         */
                        playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
        }

        // The expander can be cancelled concurrently from onStartCommand or onDestroy.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            /**
             * Propagate the error message back to the calling activity
             */
            broadcastError(null, originalPlaylistId);
        } else {
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, as the broadcast does.
                AudioService.onPlaylistExpanded(playlist);

                broadcastPlaylistExpanded(playlist);
                // The save runs after the EXPANDED broadcast, so receivers see that broadcast
                // before SAVING and the save result.
                if (shouldSave) {
                    savePlaylist(playlist, saveFilename);
                }
            } else {
                // The individual playlist items failed to be created
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                /**
                 * Propagate the error message back to the calling activity
                 */
                broadcastError(null, originalPlaylistId);
            }
        }
    }

    /**
     * Save a loaded playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            /**
             * Propagate the error message back to the calling activity
             */
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistStore lets a cancel request reach this save. onDestroy still skips it
        // while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null) {
            return;
        }

        // Only IOException is caught. Any other exception leaves the status at SAVING.
        try {
            playlistStore.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            /*
             * Send a Broadcast back to the calling activity that the playlist has been saved
             */
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            /**
             * Propagate the error message back to the calling activity
             */
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    )
    {
        // This runs on the main thread ahead of any queued intents, so cancellation takes effect
        // while the worker is busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // super queues the intent for onHandleIntent, including the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        /*
         * Send a Broadcast back to the calling activity to process the loaded playlist file
         */
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        /*
         * Send a Broadcast back to the calling activity that the playlist file was not loaded
         */
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        /*
         * Send a Broadcast back to the calling activity
         */
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the expanded playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        /*
         * Send a Broadcast back to the calling activity
         */
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        /*
         * Send a Broadcast back to the calling activity
         */
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus stored last, so callers must set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Null values are left out rather than sent as null extras.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
