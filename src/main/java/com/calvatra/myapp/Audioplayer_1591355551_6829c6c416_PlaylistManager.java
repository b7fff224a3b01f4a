/*
 * Runs playlist jobs (load, expand with tracks from string-array resources, save, cancel) one
 * intent at a time on a background worker, and reports each result through local broadcasts. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static readStatus, isLoading, isExpanding and isBusy helpers.
 * A loaded or expanded playlist is kept in a static field, so an EXPAND or SAVE request works on
 * whatever the last successful LOAD or EXPAND left there, and needs one to have run first. A
 * CANCEL request is acted on in onStartCommand, on the calling thread, while the worker may still
 * be busy.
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

public class Audioplayer_1591355551_6829c6c416_PlaylistManager extends IntentService {
    /**
     * Prefix for actions and broadcasts; extras use the separate EXTRA_PREFIX, so receivers must
     * match each with its own prefix.
     */
    private static final String PREFIX = "com.example.myapp.Audioplayer_1591355551_6829c6c416.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.myapp.PlaylistManager.";

    private static final String PREFS_NAME = "com.example.myapp.Audioplayer_1591355551_6829c6c416.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS = "STATUS";
    /**
     * Last status set by setStatus; broadcastError and broadcastPlaylistNotLoaded copy its name
     * into their intents, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the calling thread by a CANCEL request and read by the worker; nothing here clears
     * it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on another thread than the one that
     * assigns it in loadPlaylist and savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives a single service instance; EXPAND and SAVE read it, and the
     * loaded and expanded broadcasts replace it.
     */
    private static Playlist loadedPlaylist;
    public Audioplayer_1591355551_6829c6c416_PlaylistManager() {
        super("Audioplayer_1591355551_6829c6c416_PlaylistManager");
    }
    /**
     * Builds a LOAD request for startService; without the max-age extra, onHandleIntent would fall
     * back to a one-day limit.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename
    ) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audioplayer_1591355551_6829c6c416_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, is stale, finds no
     * file or hits an I/O error. On cancel or failure the status is left unchanged, so it still
     * reads LOADING.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMilliseconds
    ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Verify that the file that has been loaded isn't too old.
                final long age = now - loader.timestamp;
                // Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
                // before now is stale; a stamp later than now gives a negative age and is stale
                // too.
                if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Stored values are written as enum names by saveStatus, so valueOf turns them back into
     * constants; an absent key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            retval = PlaylistStatus.valueOf(
                    settings.getString(STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return retval;
    }
    public static String getActionPrefix() {
        return PREFIX;
    }
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * Reports SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when the
     * playlist or filename is missing or writing fails.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename
    ) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the playlist to save it, and the field keeps it so a cancel
        // can reach it.
        loader = new Playlist.PlaylistLoader(
                playlist
        );
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void saveStatus(
            final String key,
            final PlaylistStatus status
    ) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null) return;
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }
    private void broadcastError(
            final String filename,
            final String playlistId
    ) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * isLoading also counts EXPANDING, and isBusy counts SAVING and EXPANDING, so a caller can be
     * told "busy" while a load is still running.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isBusy(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Unless a save is in progress, stop a load that is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            // The loader is only marked with a cancel reason; the running load has to check it and
            // stop on its own.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        // The expander is not guarded by the SAVING check, so a pending expansion is cancelled
        // even while a save is running.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents built by createLoadIntent carry 0, which turns the age check off; other
            // senders that omit the extra get a one-day limit.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // The cancel checks come after loading, so a cancel that arrives mid-load still
            // discards an otherwise good result and reports CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getLoadedPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Resource ids of the string arrays the playlist is expanded with.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this empty-string test; if saving was asked for, savePlaylist
            // then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expandedPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                expandedPlaylist = expandPlaylist(
                        playlist,
                        filesResId, titlesResId, descsResId, trackTypesResId
                );
            } else {
                expandedPlaylist = null;
            }
            // Checked after expansion because a cancel from onStartCommand can arrive while
            // expandPlaylist is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // The broadcast also makes the expanded playlist the shared one, so the save that
                // follows and later SAVE requests use it.
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE uses the shared playlist, so it writes whatever the last load or expansion
            // produced, or errors if there was none.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getLoadedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    ) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent so the flag and the cancel requests take
            // effect at once, while the worker may still be busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop any load or expansion in progress.
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the reasons a load returned nothing.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistLoaded(
            final String filename,
            final Playlist playlist
    ) {
        if (playlist == null) return;
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, so a receiver calling getLoadedPlaylist sees this playlist.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Builds a new playlist with the source's id, name, type, shuffle, base path and repeat
     * settings, plus tracks from four string arrays matched to each other by position; returns
     * null if resources are unavailable.
     */
    private Playlist expandPlaylist(
            final Playlist playlist,
            final int filesResId,
            final int titlesResId,
            final int descsResId,
            final int trackTypesResId
    ) {
        final Resources resources = getResources();
        if (resources != null) {
            final Playlist retval = null;
            // Kept in the field so onStartCommand and onDestroy can cancel it while tracks are
            // being added.
            expander = new Playlist.PlaylistExpander(
                    playlist.id, playlist.name
            );
            if (expander == null) return retval;
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.type = playlist.type;
            expander.shuffle = playlist.shuffle;
            expander.basePath = playlist.basePath;
            expander.repeat = playlist.repeat;
            return expander.addTracks(
                    files, titles, descriptions, trackTypes
            ).build();
        }
        return null;
    }
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) return;
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared playlist before receivers are told, matching
        // broadcastPlaylistLoaded.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
