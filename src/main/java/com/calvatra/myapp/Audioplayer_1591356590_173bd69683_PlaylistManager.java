/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, working through queued intents one at a time on the IntentService
 * worker thread. Each step records its progress in the status field and also writes it to private
 * SharedPreferences, so other components can poll it through the static read helpers without
 * binding. Results go out as local broadcasts, and most of them carry the status or the playlist
 * id. Load and expand replace the static current playlist, and save writes whatever it holds.
 * Cancel intents are handled in onStartCommand on the main thread, which flags the running loader
 * or expander.
 */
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audioplayer_1591356590_173bd69683_PlaylistManager extends IntentService {
    public Audioplayer_1591356590_173bd69683_PlaylistManager() {
        // This string becomes the name of the worker thread that runs onHandleIntent.
        super("Audioplayer_1591356590_173bd69683_PlaylistManager");
    }

    // Broadcast messages and actions
    private static final String ACTION_PREFIX = "com.example.myapp.Audioplayer_1591356590_173bd69683.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * LOAD, EXPAND and SAVE are handled on the worker thread, while CANCEL is intercepted earlier
     * in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Preference keys
    private static final String SHARED_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The preferences file is named after the action prefix minus its trailing dot, and this key
     * inside it holds the status enum's name.
     */
    private static final String STATUS = "STATUS";
    // Extra keys
    private static final String EXTRA_PREFIX = "com.example.myapp.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The loader, expander and cancel flag are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded or expanded playlist stays available to later service instances and to
     * the static getters after this service stops.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when there are no preferences or no stored key. A stored name that matches
     * no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        // Get saved status of playlist being loaded or expanded. If nothing saved, the unknown status is returned.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return defaultStatus;
        }
        if (!sharedPreferences.contains(STATUS)) {
            return defaultStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, defaultStatus.name()));
    }

    /**
     * commit writes synchronously, so once it returns, readStatus on any thread sees the new
     * value.
     */
    static private void saveStatus(SharedPreferences sharedPreferences, String key, PlaylistStatus status) {
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        saveStatus(getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE), key, status);
    }

    /**
     * The current status is included so that one ERROR action can report failures from loading,
     * expanding and saving. Filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every result path calls this before broadcasting, so a receiver that calls readStatus sees
     * the final state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING without touching the file.
     * The new loader is kept in the field so that onDestroy and cancel can reach it during the
     * save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component that has a Context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591356590_173bd69683_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The time is taken before loading and compared with the loader's timestamp. With the default
     * one-day limit of 86,400,000 ms, a file stamped two days ago has an age of 172,800,000 and is
     * marked STALE. A timestamp in the future gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            final long nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null and leaves the status at LOADING. The caller
            // then separates cancellation from failure.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            final Playlist playlist;
            final long ageMillisecs = nowMillisecs - loader.timestamp;
            if (maxAgeMillisecs <= 0) {
                playlist = loader.getPlaylist(this);
            } else if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = loader.getPlaylist(this);
            }
            // FRESH is set for both the unchecked path and the in-age path, and AudioService is
            // told about the playlist before the caller broadcasts.
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fileNotFound) {
            // Not-found is caught first because FileNotFoundException is an IOException and would
            // otherwise fall into the generic error.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent, so the broadcast helpers always
        // have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted when the service is destroyed; only a load, or a
        // save not marked SAVING, is flagged as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isSaving() || loader.isLoading())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
        - ACTION_LOAD => Load playlist @ filename & MAX_AGE => broadcast PLAYLIST_LOADED [EXTRA_PLAYLIST_ID] | PLAYLIST_NOT_LOADED (not found, stale, ...) | ERROR
        - ACTION_EXPAND => Expand current playlist => broadcast PLAYLIST_EXPANDED [EXTRA_PLAYLIST_ID] | ERROR [optional EXTRA_PLAYLIST_ID]
        - ACTION_SAVE => Save current playlist => broadcast PLAYLIST_SAVED | ERROR
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports true for
                // the whole request.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day limit applies. createLoadIntent sets it to 0
                // instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and wins over the result, so a playlist
                // loaded after a cancel request is discarded and the current playlist stays
                // unchanged.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // broadcast message about result of loading
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading gave nothing: NOT_FOUND, STALE,
                    // ERROR_LOADING, or LOADING when the loader reported failure without an
                    // exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set playlist status to 'expanding' and store it
                this.setStatus(PlaylistStatus.EXPANDING);

                // Check if there is a currently loaded playlist to expand
                final Playlist loadedPlaylist = currentPlaylist;
                // Expanding needs an earlier load or expand to have set the current playlist.
                if (loadedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = loadedPlaylist.id;

                // Get expanding parameters: resource id's of audio files, titles, descriptions and track types array's and the filename to save the expanded playlist to (may be empty)
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename blocks saving here. A null filename with the flag set
                // still reaches savePlaylist, which records ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // expand playlist
                Playlist expandedPlaylist = null;
                // The cancel flag is checked only once before expansion. A cancel that arrives
                // later is seen through the expander below.
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        if ((this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name)) != null) {
                            // Each id must name a string array. getStringArray throws
                            // Resources.NotFoundException otherwise, including for the default 0.
                            final String[] filenames = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // expand the playlist with the resources given in the intent
                            final Playlist.PlaylistExpander playlistExpander = this.expander;
                            // The expander keeps the loaded playlist's id and name and copies its
                            // type, shuffle, base path and repeat settings, so the expanded
                            // playlist plays the same way.
                            playlistExpander.type = loadedPlaylist.type;
                            playlistExpander.shuffle = loadedPlaylist.shuffle;
                            playlistExpander.basePath = loadedPlaylist.basePath;
                            playlistExpander.repeat = loadedPlaylist.repeat;
                            expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If expansion of playlist was cancelled while expanding, this takes precedence over any other state.
                if ((expander != null) && expander.isCancelled()) {
                    // A cancel during expansion overrides a built playlist, which is then dropped
                    // and never becomes current.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the new playlist before the broadcast and before it
                    // replaces the current one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast message that new expanded playlist is available
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving follows the EXPANDED broadcast, so the final status becomes SAVED or
                    // ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // This is reached when resources are unavailable or the expander produced no
                    // playlist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, loadedPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                this.setStatus(PlaylistStatus.SAVING);

                // This saves the shared static playlist, which is the last one loaded or expanded
                // in any instance.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // takes effect while the worker is still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            // Stop the loader or expander if working
            if (loader != null) {
                // The loader is flagged through its cancel reason rather than a method call; the
                // expander has its own cancel method.
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop service
            stopSelf();
        }
        // Every intent, cancel included, is still passed on and queued, and onHandleIntent ignores
        // the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
