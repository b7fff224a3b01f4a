/*
 * Runs playlist jobs (load, expand and save) one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. A static playlist links the jobs: a
 * load sets it, an expand reads it and replaces it with the expanded copy, and a save writes it to
 * a file, so a save or expand needs an earlier successful load in the same process. Each step
 * writes a status value both to a field and to private SharedPreferences, so static helpers in
 * other components can ask whether a load, expand or save is under way. A cancel intent is handled
 * at once on the main thread and raises flags that the worker checks after the long steps.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591356483_fa5bb5a07a_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.example.myapp.Audioplayer_1591356483_fa5bb5a07a.";
    private static final String EXTRA_PREFIX = "com.example.myapp.PlaylistManager.extra.";

    /**
     * Preferences file that holds the status of PlaylistManager.
     */
    private static final String PLAYLIST_MANAGER_STATUS_SP_NAME = PREFIX + "PlaylistManager";
    /**
     * Key under which the current status name is stored in the status preferences file.
     */
    private static final String PLAYLIST_MANAGER_STATUS_SP_PROPERTY_STATUS = "STATUS";

    static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Send if the playlist could not be loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Send if there is an error.
     */
    static final String BROADCAST_ERROR = PREFIX + "PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * When a playlist has been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * When a playlist has been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * When a saved playlist has been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Set in onCreate; every result and error broadcast goes through it, so it stays local to this
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread to cancel a running load or save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Set only by a cancel request and never reset by this class, so it lasts for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written; sendError and the not-loaded broadcast report its
     * name, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance and is the hand-off between load, expand and
     * save jobs.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1591356483_fa5bb5a07a_PlaylistManager() {
        super("Audioplayer_1591356483_fa5bb5a07a_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check; without
     * this extra, onHandleIntent uses a default of one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591356483_fa5bb5a07a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param fileName     name of the stored playlist file
     * @param maxAgeMillis the playlist is not loaded if it is older than the given amount;
     *                     0 or less disables the check
     * @return Playlist Object or null
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMillis) {

        // A new loader for each call; it is kept in the field so a cancel from the main thread can
        // reach it while load runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The clock is read before load starts, so the time spent reading the file does
                // not add to the playlist's age.
                long time = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                // If the loader was cancelled or failed, null is returned and the status is left
                // as LOADING, as set by onHandleIntent.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long ageMillis = time - playlistStore.timestamp;

                    // don't load the playlist if it's too old
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before this method returns, so
                    // it learns of it before the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the status stored in preferences, so callers can check it from any Context without
        // binding to the service; UNKNOWN means nothing has been stored yet.
        SharedPreferences spPlaylistStatus = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_SP_NAME, MODE_PRIVATE);
        if (spPlaylistStatus != null && spPlaylistStatus.contains(PLAYLIST_MANAGER_STATUS_SP_PROPERTY_STATUS)) {
            status = PlaylistStatus.valueOf(spPlaylistStatus.getString(PLAYLIST_MANAGER_STATUS_SP_PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix shared by this service's action and broadcast names.
     */
    public static String getPrefix() {
        return PREFIX + "PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1591356483_fa5bb5a07a_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the save and falls through to the
        // ERROR_SAVING path at the end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Only a save that returns without an exception sends PLAYLIST_SAVED; an
                // IOException falls through to the error broadcast below.
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * Updates the field first and then the stored copy, so broadcasts and the static readStatus
     * helpers report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_MANAGER_STATUS_SP_PROPERTY_STATUS, status);
    }

    private void sendPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String propertyName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_STATUS_SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(propertyName, status.name());
                // commit writes the value before returning, so a readStatus call made right after
                // the status change already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name as the reason, together with whichever
     * of file name and playlist id is not null.
     */
    private void sendError(String fileName,
                           String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * The isExpanding, isLoadingOrExpanding and isSavingOrExpanding helpers all read the stored
     * status, so they describe this service's last reported step even from another component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled unless the status is
        // SAVING; a running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()) ) {
            playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Load job: check the file name, load the file, check for a cancel, then broadcast either
        // PLAYLIST_LOADED with the playlist id or PLAYLIST_NOT_LOADED with the status as the
        // reason.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the request has no
            // max-age extra.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // The cancel check runs after loading, because a cancel that arrives during the load
            // can only mark the flags and the loader.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistBuilder != null && (playlistBuilder.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(fileName, null);
                return;
            }

            if (playlist == null) {
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells why nothing was loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING as set in loadPlaylist.
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(result);
            } else {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getLoadedPlaylist straight away get this playlist.
                    loadedPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, fileName);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand job: uses the playlist left by an earlier load and fills in its tracks from
            // four string-array resources whose ids come from the request.
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns off the save; a null name passes this test, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes the id and name from the loaded playlist, and the
                        // next lines copy its type, shuffle, base path and repeat settings, so
                        // only the track list comes from resources.
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistBuilder != null) {
                            final String[] playlistFiles = res.getStringArray(filesResId);
                            final String[] playlistTitles = res.getStringArray(titlesResId);
                            final String[] playlistDescriptions = res.getStringArray(descriptionResId);
                            final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
                            playlistBuilder.type = playlist.type;
                            playlistBuilder.shuffle = playlist.shuffle;
                            playlistBuilder.basePath = playlist.basePath;
                            playlistBuilder.repeat = playlist.repeat;
                            // Files, titles, descriptions and track types are passed as four
                            // separate arrays, in the same order on each call.
                            expanded = playlistBuilder.addTracks(playlistFiles, playlistTitles, playlistDescriptions,
                                    playlistTrackTypes).build();
                        }
                    }
                }
            }

            // A cancel that arrived while building is reported instead of the result, even if
            // build returned a playlist.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE request or
                    // getLoadedPlaylist call uses the expanded form.
                    loadedPlaylist = expanded;
                    result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(result);
                }

                if (saveAfterExpanding) {
                    // Saving happens after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is held in the static field; if none has been loaded, this
            // ends in ERROR_SAVING.
            savePlaylist(
                    loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            /* nothing more required */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
            // waits for earlier jobs, so a cancel can reach a job that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // The cancel intent is still queued by the super call below, and onHandleIntent
                // ignores it when its turn comes.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
