/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome through local broadcasts. onHandleIntent picks the work from the
 * intent action. A load reads a file through Playlist.PlaylistLoader with an optional age check.
 * An expand rebuilds the static current playlist from string-array resources with
 * Playlist.PlaylistExpander and can save it afterwards, while a save writes the current playlist
 * to a file. Status changes go both to a volatile field and to private SharedPreferences under
 * "STATUS", so the static helpers can read progress from any context. Cancel intents are acted on
 * in onStartCommand, on the main thread, by flagging the running loader or expander.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591356521_13ad9b5f4c_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist. A
     * successful load or expansion replaces it. It is the input of an expansion and the playlist
     * written by a save.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.sampledev.myapp.Audioplayer_1591356521_13ad9b5f4c.PlaylistManager.";

    /**
     * Starts as UNKNOWN in each new instance. It is written on the worker thread and read on the
     * main thread by onDestroy, hence volatile. It holds the same value that setStatus persists,
     * and broadcastError and the not-loaded broadcast put this field's name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast manager used to notify clients of playlist load, save and errors
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Flag used to track if the current task has been cancelled
     */
    private volatile boolean cancelled;

    // Actions

    /**
     * Load a playlist action
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expand a playlist
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Save a playlist
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel the current task
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    // Extras

    public static final String EXTRA_FILENAME = "com.sampledev.myapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.myapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.myapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.sampledev.myapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.myapp.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast Actions

    /**
     * Broadcast action to notify listeners that a new playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action to notify listeners that a playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action to notify listeners that a playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action to notify listeners that a playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action to notify listeners that there was an error
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * For loading and saving files
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * For building expanded playlists
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1591356521_13ad9b5f4c_PlaylistManager() {
        // IntentService runs onHandleIntent for queued intents one after another on a thread with
        // this name, so load, expand and save never overlap within one instance.
        super("Audioplayer_1591356521_13ad9b5f4c_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist
     * @param context
     *          A context
     * @param filename
     *          The name of the file including path (if needed)
     * @return
     *          An intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this service class, so only this service receives the load
        // request.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist
     * @param filename
     *          The name of the file including path (if needed)
     * @param maxAge
     *          The max age in milliseconds, to allow the playlist to be considered fresh, 0 or less to ignore the age
     * @return
     *          A playlist, when available.  If null the caller should use the getStatus method to check current status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Kept in a field rather than a local so that onStartCommand and onDestroy can set its
        // cancelReason from the main thread while load is running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            PlaylistStatus newStatus;

            try {
                // Taken before the load, so the age below is measured from when the load started,
                // not from when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // For example, with the 24 hour default maxAge of 86,400,000 ms and a
                    // timestamp 90,000,000 ms before now, age exceeds maxAge and the result is
                    // STALE. A timestamp later than now gives a negative age, which is also STALE.
                    // A maxAge of 0 or less skips the check entirely.
                    long age = (now - loader.timestamp);

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so the caller treats a stale file as not
                        // loaded and broadcasts the STALE status.
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                // The status is left as is when the load was cancelled or failed
                return playlist;
            }
            catch (FileNotFoundException e) {
                // If the file was not found return null for the playlist but do not log as error
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                // Any I/O failure other than a missing file is logged and reported as
                // ERROR_LOADING.
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only through the catch blocks, because every path through the try block
            // returns.
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Get the latest playlist status
     *
     * @return
     *          The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one in putStatus, or readers here would never
        // see the service's writes.
        SharedPreferences preferences = context.getSharedPreferences("com.sampledev.myapp.Audioplayer_1591356521_13ad9b5f4c.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The stored string has to be a PlaylistStatus constant name, because valueOf
                // throws IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
            return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING,
        // with the filename, possibly null, in the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field. While status is SAVING,
            // onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it, so callers must call setStatus
        // before broadcasting an error.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.sampledev.myapp.Audioplayer_1591356521_13ad9b5f4c.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     *
     * @param filename
     *          The name of the file
     * @param id
     *          The playlist id
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status most recently set, which tells receivers which stage failed, for
        // example ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }


        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the service's last setStatus even from a
        // context outside the service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here, and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Must call super
        super.onCreate();

        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled, which onCreate guarantees.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        // Cancel a running expander
        if (builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // region Load Playlist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    playlist = loadPlaylist(filename, maxAge);

                    // Report a cancelled load as an error
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify others
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Notify others of the status
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        loadedIntent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
            // endregion

            // region Expand Playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;

                // Expansion starts from the playlist kept from an earlier load, expansion or
                // setCurrentPlaylist. If there is none, the outer else reports ERROR_EXPANDING
                // with a null id.
                Playlist uncompressed = Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.currentPlaylist;
                String id = null;
                if (uncompressed != null) {
                    id = uncompressed.id;
                    // Each resource id defaults to 0, which is not a valid resource, so
                    // getStringArray fails for any of the four extras left out.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty-string test when the flag is set;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips the expansion.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uncompressed.id);
                        return;
                    } else {
                        // Get array resources from the package

                        if (uncompressed != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Create the builder
                                builder = new Playlist.PlaylistExpander(uncompressed.id, uncompressed.name);
                                if (builder != null) {
                                    // Get the file names, titles, descriptions and types
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] types = resources.getStringArray(typesId);

                                    // The expanded playlist keeps the type, shuffle, base path and
                                    // repeat settings of the playlist it was built from.
                                    builder.type = uncompressed.type;
                                    builder.shuffle = uncompressed.shuffle;
                                    builder.basePath = uncompressed.basePath;
                                    builder.repeat = uncompressed.repeat;

                                    // Expand and build the playlist
                                    playlist = builder.addTracks(files, titles, descriptions, types).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Report a cancelled expansion as an error
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Notify others
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (save) {
                            // Runs after EXPANDED is set, so the final stored status is the save
                            // outcome: SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            // endregion

            // region Save Playlist
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audioplayer_1591356521_13ad9b5f4c_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // endregion

            // region Cancel Actions
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
            // endregion
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent arrives, so the flags are set
            // at once instead of waiting in the queue behind the task being cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and expander.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent. A cancel intent queued this way
        // reaches the empty cancel branch there.
        return super.onStartCommand(intent, flags, startId);
    }

}
