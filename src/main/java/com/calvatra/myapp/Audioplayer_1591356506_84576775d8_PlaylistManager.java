/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved playlist file and rejects
 * copies outside an age limit. An expand adds tracks from string-array resources to the current
 * playlist. A save writes the current playlist to a file. The result of a load or expand goes into
 * a static current playlist, which expand and save then use as input. Each status change is
 * written to shared preferences, so the static is... helpers can check progress from outside the
 * service. A cancel intent is handled in onStartCommand, where it sets flags that the worker
 * checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591356506_84576775d8_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and other classes can read it through
     * getCurrentPlaylist. It is replaced after a successful load or expand, and it is the input to
     * expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set on the main thread by a cancel intent and read by the load and expand branches. Nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status, kept in step with the preference by setStatus.
     * broadcastError and the not-loaded broadcast read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate. All results go out through it, so only receivers registered with this
     * process's LocalBroadcastManager get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix for the action and broadcast names only. The EXTRA_ keys below are separate literal
     * strings that are not built from it.
     */
    private static final String ACTION_PREFIX = "example.audioapp.myapp.Audioplayer_1591356506_84576775d8.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    /**
     * Receivers register for these actions; every broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "example.audioapp.myapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "example.audioapp.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "example.audioapp.myapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "example.audioapp.myapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "example.audioapp.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "example.audioapp.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "example.audioapp.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "example.audioapp.myapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "example.audioapp.myapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used when a load intent carries no EXTRA_MAX_AGE_MILLISECS. A value of 0 or less switches
     * the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Builds an explicit load intent for this service. Its max age of 0 means a saved copy is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591356506_84576775d8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the loader neither cancelled nor failed and the saved
     * copy is within maxAgeMillis; otherwise it returns null. A missing file, an I/O error or a
     * stale copy each set its own status. A cancelled or failed load leaves the LOADING status set
     * by the caller. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
     * loadTime, savedAtDiff exceeds the limit, so the status is STALE and the method returns null.
     */
    private Playlist loadPlaylist(String filename,
                                 long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return loadedPlaylist;
        }

        try {
            // Taken before reading, so the time spent loading does not count toward the playlist's
            // age.
            long loadTime = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                long savedAtDiff = loadTime - playlistLoader.timestamp;
                // a saved copy dated in the future or older than maxAgeMillis is stale
                if (maxAgeMillis > 0
                        && (savedAtDiff < 0 || savedAtDiff > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // broadcasts it.
                    loadedPlaylist = this.playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException fnfE) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // for a missing file to give NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioE) {
            ioE.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audioplayer_1591356506_84576775d8_PlaylistManager() {
        super("Audioplayer_1591356506_84576775d8_PlaylistManager");
    }

    /**
     * Reads the status that saveStatus wrote, so activities can check progress without binding to
     * the service. Returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "example.audioapp.myapp.Audioplayer_1591356506_84576775d8.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591356506_84576775d8_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below use the persisted status, not the instance field, so they can
     * be called from any component that has a Context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status != null
                && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status != null && status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status != null
                && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast, and nothing is written. Otherwise a loader wrapping the playlist replaces
     * playlistLoader, so a cancel or onDestroy acts on this save. The status then moves from
     * SAVING to either SAVED, with a saved broadcast, or ERROR_SAVING, with an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null
                || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(
                    playlistToSave);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Callers must call this before broadcastError, because the broadcast copies the status field
     * into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                "example.audioapp.myapp.Audioplayer_1591356506_84576775d8.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs == null)
            return;
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        if (sharedPrefsEditor == null) {
            return;
        }
        sharedPrefsEditor.putString(key, newStatus.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        sharedPrefsEditor.commit();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1591356506_84576775d8_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are added only when non-null. This lets receivers tell a load
     * error, which carries a filename, from an expand error, which carries an id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1591356506_84576775d8_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here before any onHandleIntent runs, which every broadcast method depends on.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so the service shutting down does
        // not flag an in-progress save. Otherwise a loader that is busy saving or loading gets a
        // CANCELLED cancelReason.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.isSaving() || this.playlistLoader.isLoading())) {
            this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.isRunning() || this.playlistExpander.isStarted())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // An absent or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only if no cancel came from the flag, the loader or
                    // the expander. Note that playlistExpander may still hold the expander from an
                    // earlier expand. On a cancel, CANCELLED_LOADING overwrites whatever status
                    // loadPlaylist set.
                    if (!this.cancelRequested
                            && (this.playlistLoader == null || !this.playlistLoader
                            .isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander
                            .isCancelled())) {
                        // EXTRA_STATUS says why the load failed. Example: a missing file leaves
                        // the status as NOT_FOUND, so receivers get "NOT_FOUND" along with the
                        // filename.
                        if (loadedPlaylist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1591356506_84576775d8_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1591356506_84576775d8_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audioplayer_1591356506_84576775d8_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = Audioplayer_1591356506_84576775d8_PlaylistManager.currentPlaylist;
                // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist
                // call.
                if (basePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String currentPlaylistId = basePlaylist.id;
                    // Each resource id defaults to 0 when the intent lacks the extra.
                    int filesResId = intent
                            .getIntExtra(
                                    Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_FILES_RES_ID,
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_TITLES_RES_ID,
                                    0);
                    int descsResId = intent
                            .getIntExtra(
                                    Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String filename = intent
                            .getStringExtra(Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(
                                    Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false));
                    Playlist expandedPlaylistFromResources = null;
                    // A cancel that arrived before the expansion starts ends the request here,
                    // with CANCELLED_EXPANDING and the base playlist id.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes its id and name from the base playlist. The lines
                            // below copy type, shuffle, basePath and repeat, so the expanded
                            // playlist keeps the base playlist's settings.
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] fileNames = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descs = resources
                                        .getStringArray(descsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.type = basePlaylist.type;
                                expander.shuffle = basePlaylist.shuffle;
                                expander.basePath = basePlaylist.basePath;
                                expander.repeat = basePlaylist.repeat;
                                expandedPlaylistFromResources = expander
                                        .addTracks(fileNames, titles, descs,
                                                trackTypes).build();
                            }
                        }
                    }
                    // A cancel takes precedence over any result the expander built.
                    if (this.playlistExpander != null
                            && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylistFromResources != null) {
                        // EXPANDED is set before AudioService and the receivers are told.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist with the new tracks added.
                        AudioService.onPlaylistExpanded(expandedPlaylistFromResources);
                        if (expandedPlaylistFromResources == null) {
                            // do nothing
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Audioplayer_1591356506_84576775d8_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a save triggered next, or by a
                            // receiver, uses the expanded playlist.
                            Audioplayer_1591356506_84576775d8_PlaylistManager.currentPlaylist = expandedPlaylistFromResources;
                            broadcastIntent
                                    .putExtra(
                                            Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            expandedPlaylistFromResources.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast on the same thread. The status goes
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylistFromResources,
                                    filename);
                        }
                    } else {
                        // Reached when getResources returned null, so no expanded playlist was
                        // built.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at the time this request runs.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = Audioplayer_1591356506_84576775d8_PlaylistManager.currentPlaylist;
                final String filename = intent
                        .getStringExtra(Audioplayer_1591356506_84576775d8_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }

    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. This lets a cancel
     * reach a load or expand that is already running on the worker. The cancel intent is still
     * passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
